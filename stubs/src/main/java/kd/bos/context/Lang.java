// Stand-in for the host platform: a language such as zh_CN (enum-like: name()).
package kd.bos.context;

public final class Lang {
    private final String name;

    private Lang(String name) {
        this.name = name;
    }

    public static Lang from(String name) {
        return new Lang(name.replace('-', '_'));
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
