/*
 * Immutable holder for the user name and password of a cube connection. Both values are set once
 * in the constructor and only read afterwards.
 */
package kd.fi.bcm.common;

/**
 * 模型cube的连接用户与（加密的）密码
 */
public class ConnectMsg {
    private final String username;
    private final String password;

    public ConnectMsg(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }
}
