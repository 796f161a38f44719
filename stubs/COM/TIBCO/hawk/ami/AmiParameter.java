// Stand-in for TIBCO Hawk's method parameter: a name, a description and a value.
package COM.TIBCO.hawk.ami;

public class AmiParameter {

    private final String name;
    private final Object value;

    public AmiParameter(String name, String description, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
