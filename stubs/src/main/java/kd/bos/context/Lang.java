// Stand-in for the host platform: a language such as zh_CN (enum-like: name()).
package kd.bos.context;

public final class Lang {
    private final String name;

    private Lang(String name) {
        this.name = name;
    }

    public static Lang from(String name) {
        String n = name == null || name.trim().isEmpty() ? "zh_CN" : name.trim().replace('-', '_');
        return new Lang(n);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
