// Stand-in of the host's API: the legacy string-keyed property and blob access.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  /** An unset boolean property reads as false, as the store keeps no value for false. */
  @SuppressWarnings("unchecked")
  public static <T> T get(Entity entity, String name, Class<T> cls, T nullValue) {
    T value = get(entity, name, nullValue);
    return value == null && cls == Boolean.class ? (T) Boolean.FALSE : value;
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(Entity entity, String name, T nullValue) {
    if (entity == null) {
      return nullValue;
    }
    Object value = entity.getProperty(name);
    return value == null ? nullValue : (T) value;
  }

  public static <T> void set(Entity entity, String name, T value, Class<T> cls) {
    set(entity, name, value);
  }

  public static void set(Entity entity, String name, Object value) {
    if (value == null) {
      entity.deleteProperty(name);
    } else {
      entity.setProperty(name, (Comparable<?>) value);
    }
  }

  public static Object getOldValue(TransientEntity entity, String name, Object nullValue) {
    Object value = entity.getPropertyOldValue(name);
    return value == null ? nullValue : value;
  }

  public static String getBlobAsString(Entity entity, String name) {
    return entity == null ? null : entity.getBlobString(name);
  }

  public static void setBlob(Entity entity, String name, String value) {
    if (value == null) {
      entity.deleteBlob(name);
    } else {
      entity.setBlobString(name, value);
    }
  }
}
