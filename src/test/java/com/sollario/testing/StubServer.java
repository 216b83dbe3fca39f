package com.sollario.testing;

import com.sollario.stubs.MagazineServer;

import java.io.File;

import org.junit.rules.ExternalResource;

/** The stand-in server of stubs/ as the JVM's http proxy, for the length of one test. */
public class StubServer extends ExternalResource {
  public MagazineServer server;

  @Override
  protected void before() throws Throwable {
    server = new MagazineServer(new File("stubs/server"));
    server.useAsProxy();
  }

  @Override
  protected void after() {
    server.stop();
  }
}
