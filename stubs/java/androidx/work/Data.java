// Stand-in for androidx.work.Data (WorkManager): the immutable key-value input of a work request.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Data {
  public static final Data EMPTY = new Data.Builder().build();

  private final Map<String, Object> values;

  private Data(Map<String, Object> values) {
    this.values = Collections.unmodifiableMap(new HashMap<>(values));
  }

  public String getString(String key) {
    Object value = values.get(key);
    return value instanceof String ? (String) value : null;
  }

  public long getLong(String key, long defaultValue) {
    Object value = values.get(key);
    return value instanceof Long ? (Long) value : defaultValue;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = values.get(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public static final class Builder {
    private final Map<String, Object> values = new HashMap<>();

    public Builder putAll(Data data) {
      values.putAll(data.values);
      return this;
    }

    public Builder putString(String key, String value) {
      values.put(key, value);
      return this;
    }

    public Builder putLong(String key, long value) {
      values.put(key, value);
      return this;
    }

    public Builder putBoolean(String key, boolean value) {
      values.put(key, value);
      return this;
    }

    /**
     * No size check here. WorkManager's build throws IllegalStateException once the serialized
     * data exceeds 10 × 1024 bytes.
     */
    public Data build() {
      return new Data(values);
    }
  }
}
