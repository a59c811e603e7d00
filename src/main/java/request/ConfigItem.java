package request;

/**
 * One named configuration asked from the server; the reply fills its status (empty when the
 * server sent the data) and its data text.
 */
public class ConfigItem {

    public final String name;
    public String status;
    public String data;

    public ConfigItem(String name) {
        this.name = name;
    }

    public ConfigItem(String name, String status, String data) {
        this.name = name;
        this.status = status;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ConfigItem[" + name + ", status=" + status + "]";
    }
}
