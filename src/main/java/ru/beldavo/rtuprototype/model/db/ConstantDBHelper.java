/*
 * Type and separator fragments for CREATE TABLE strings; each type begins with a space.
 */
package ru.beldavo.rtuprototype.model.db;

public class ConstantDBHelper {

    public static final String TEXT_TYPE = " TEXT";
    public static final String DATE_TYPE = " INTEGER";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String COMMA_SEP = ",";

}
