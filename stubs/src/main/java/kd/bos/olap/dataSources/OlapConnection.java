package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP client's connection: names the in-memory cube (model number) given by
 * the "cube=" part of the connect serial ("cube=DEMO;nested=false").
 */
public class OlapConnection {
    private final String cube;
    private String userName;
    private String password;
    private boolean open;

    public OlapConnection(String connectSerial) {
        String cube = null;
        for (String part : connectSerial.split(";")) {
            if (part.startsWith("cube=")) {
                cube = part.substring("cube=".length());
            }
        }
        this.cube = cube;
    }

    public String getCube() {
        return cube;
    }

    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
