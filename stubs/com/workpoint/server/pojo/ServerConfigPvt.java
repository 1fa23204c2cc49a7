// Stand-in for the workflow engine's client library (com.workpoint.server.pojo.ServerConfigPvt): the
// engine server's configuration, handed out once the server answers.
package com.workpoint.server.pojo;

public class ServerConfigPvt
{
}
