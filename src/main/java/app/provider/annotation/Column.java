/*
 * Runtime-retained field annotation describing one database column: its storage type, key and
 * constraint flags, a default value in three typed forms, extra SQL text and an optional
 * foreign-key target, all readable through reflection.
 */
package app.provider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum Type {
        TEXT, REAL, INTEGER, BLOB
    }
    Type type();

    boolean primaryKey() default false;
    boolean autoIncrement() default false;
    boolean unique() default false;
    boolean notNull() default false;
    boolean hasDefaultValue() default false;
    long defaultValueAsLong() default 0;
    double defaultValueAsDouble() default 0;
    String defaultValueAsString() default "''";
    String extraStatements() default "";
    boolean foreignKey() default false;
    /**
     * void.class stands for "no referenced table", since an annotation member cannot default to
     * null.
     */
    Class<?> foreignKeyReferenceTable() default void.class;
    String foreignKeyReferenceColumn() default "";
}
