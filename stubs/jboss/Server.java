/*
 * Stand-in for the JBoss application server, which is not rebuilt here. It runs JBoss's own naming
 * server (jnp) on localhost:1099, an embedded ActiveMQ broker bound there as "ConnectionFactory"
 * and "topic/BingoTopic1", and deploys the two session beans: each home is an RMI object whose
 * create() makes a bean, calls its ejbCreate() and hands back a remote object that passes each
 * call to the bean's method of the same name.
 */
package jboss;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

import bingo.server.AnsweringServerBean;
import bingo.server.AnsweringServerHome;
import bingo.server.HostServerBean;
import bingo.server.HostServerHome;

public class Server {

  // RMI holds exported objects only weakly; the container keeps its homes and beans here.
  private static final List<Remote> deployed = Collections.synchronizedList(new ArrayList<Remote>());

  public static void main(String[] args) throws Exception {
    System.setProperty("java.rmi.server.hostname", "localhost");
    System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
    System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");

    NamingBeanImpl naming = new NamingBeanImpl();
    naming.start();
    Main jnp = new Main();
    jnp.setNamingInfo(naming);
    jnp.setBindAddress("localhost");
    jnp.setPort(1099);
    jnp.setRmiBindAddress("localhost");
    jnp.setRmiPort(1098);
    jnp.start();

    BrokerService broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://localhost:61616");
    broker.start();

    Context ctx = new InitialContext();
    ctx.bind("ConnectionFactory", new ActiveMQConnectionFactory("tcp://localhost:61616"));
    ctx.createSubcontext("topic").bind("BingoTopic1", new ActiveMQTopic("BingoTopic1"));
    ctx.createSubcontext("server").createSubcontext("bingo");
    ctx.bind(HostServerHome.JNDI_NAME, deploy(HostServerHome.class, HostServerBean.class));
    ctx.bind(AnsweringServerHome.JNDI_NAME, deploy(AnsweringServerHome.class, AnsweringServerBean.class));

    System.out.println("Server ready: naming on localhost:1099, topic/BingoTopic1, both beans deployed");
  }

  /**
   * Exports a home whose create() makes a new bean, runs its ejbCreate() and returns the remote
   * interface that create() declares, exported too.
   */
  private static Remote deploy(Class home, final Class bean) throws Exception {
    final Class remote = home.getMethod("create").getReturnType();
    return export(home, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (!method.getName().equals("create"))
          throw new RemoteException(method.getName() + " is not supported");
        final Object instance = bean.newInstance();
        call(instance, "ejbCreate", new Class[0], null);
        return export(remote, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return call(instance, method.getName(), method.getParameterTypes(), args);
          }
        });
      }
    });
  }

  private static Remote export(Class type, InvocationHandler handler) throws RemoteException {
    Remote object = (Remote) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
    deployed.add(object);
    return UnicastRemoteObject.exportObject(object, 0);
  }

  /**
   * Calls the bean's method and rethrows what it throws.
   */
  private static Object call(Object instance, String name, Class[] types, Object[] args) throws Throwable {
    try {
      return instance.getClass().getMethod(name, types).invoke(instance, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
