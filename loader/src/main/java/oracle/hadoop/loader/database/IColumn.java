/*
 * Read-only description of one database table column: its one-based number, name, type number,
 * length, precision, scale and character set attributes, plus predicates that classify the column
 * by its type number. ColumnImpl is the implementation that TableBuilder creates.
 */
package oracle.hadoop.loader.database;

/**
 * Database table column.
 */
public interface IColumn
{
  String getName();

  int getColumnType();

  int getLength();

  int getCharsetId();

  int getCharsetForm();

  int getCharLength();

  int getPrecision();

  int getScale();

  int getColumnNum();

  boolean isNumberType();

  boolean isCharacterType();

  boolean isBinaryType();

  boolean isDateTimeType();

  boolean isIntervalType();

  boolean isLobType();
}
