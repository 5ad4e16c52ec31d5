// Stand-in for the framework's MySQLConfig: where a database is, read from one line of JSON.
package io.renvaza.util;

import com.google.gson.Gson;

public class MySQLConfig {
    private String host;
    private int port = 3306;
    private String user;
    private String password;
    private String database;

    public static MySQLConfig parseJSON(String json) {
        return new Gson().fromJson(json, MySQLConfig.class);
    }

    public String getHost() {
        return host;
    }

    String getUrl() {
        return "jdbc:mariadb://" + host + ":" + port + "/" + database;
    }

    String getUser() {
        return user;
    }

    String getPassword() {
        return password;
    }
}
