// Stand-in for the host platform: the "empty" filter value; with "=" it means empty or missing,
// with "!=" / "<>" not empty.
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "<empty>";
    }
}
