// Stand-in for the host platform: value types of DataSet fields.
package kd.bos.algo;

import java.sql.Types;

public enum DataType {
    StringType("varchar"), IntegerType("integer"), LongType("bigint"), BigDecimalType("decimal"),
    DoubleType("double precision"), BooleanType("boolean"), DateType("date"), TimestampType("timestamp"),
    BinaryType("varbinary"), AnyType("varchar");

    /** H2 column type used when rows are put into a table (filter). */
    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    /** The type of a JDBC column type (java.sql.Types). */
    public static DataType fromSqlType(int t) {
        switch (t) {
            case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return StringType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return IntegerType;
            case Types.BIGINT:
                return LongType;
            case Types.DECIMAL: case Types.NUMERIC:
                return BigDecimalType;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return DoubleType;
            case Types.BOOLEAN: case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                return TimestampType;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return BinaryType;
            default:
                return AnyType;
        }
    }
}
