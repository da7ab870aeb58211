package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP client's connection: names the in-memory cube (model number) given by
 * the "cube=" part of the connect serial ("cube=DEMO;nested=false").
 */
public class OlapConnection {
    private final String cube;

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

    /**
     * The in-memory cube needs no session, so opening, closing and the login do nothing.
     */
    public void Open() {
    }

    public void Close() {
    }

    public void setUserName(String userName) {
    }

    public void setPassword(String password) {
    }
}
