/*
 * Routes a service call by name to a public method with parameters (Context, JsonObject) on one of
 * a fixed list of service classes, invoking it with no receiver. The call runs inside a
 * transaction started here. The transaction is committed after a normal return and aborted in the
 * finally block if it is still active.
 */
package com.lanvebex.smasds.powerby.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.json.JsonObject;

import matrix.db.Context;

public final class PowerByServices
{
  private PowerByServices()
  {
  }

  private static Class<?>[] requiredSignature =
  {
    Context.class,
    JsonObject.class
  };

  /**
   * Search order matters: when two classes declare the same method name, the earlier class wins.
   */
  private static final Class<?>[] serviceClasses =
  {
    AdminServices.class,
    ItemServices.class,
    ModelItemServices.class,
    InstanceServices.class,
    RunItemServices.class,
    FileTreeServices.class,
    ThumbnailServices.class,
    AttachVizServices.class
  };

  private static Method getServiceMethod(String methodName)
  {
    for (Class<?> cls : serviceClasses)
    {
      try
      {
        return cls.getMethod(methodName, requiredSignature);
      }
      catch (NoSuchMethodException e)
      {
        // continue
      }
    }
    return null;
  }

  public static JsonObject executeMethod(Context context, String methodName, JsonObject input) throws Exception
  {
    Method serviceMethod = getServiceMethod(methodName);
    if (serviceMethod == null)
    {
      throw new IllegalArgumentException("methodName: " + methodName);
    }
    try
    {
      context.start(true);
      JsonObject result = (JsonObject) serviceMethod.invoke(null, context, input);
      context.commit();
      return result;
    }
    catch (InvocationTargetException e)
    {
      // Rethrows the service's own exception instead of the reflection wrapper.
      throw (Exception) e.getCause();
    }
    finally
    {
      if (context.isTransactionActive())
      {
        context.abort();
      }
    }
  }
}
