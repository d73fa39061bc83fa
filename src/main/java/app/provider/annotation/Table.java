/*
 * Runtime-retained class annotation naming a table and carrying its sort order, virtual-table and
 * tokenizer settings, rowid option, extra SQL fragments, a read-only flag and an authority string.
 */
package app.provider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * Has no default, so every use must give the table name.
     */
    String value();

    String defaultSortOrder() default "";
    String virtualTable() default "";
    String virtualTableTokenizer() default "simple";
    String virtualTableTokenizerArgs() default "";
    boolean withoutRowId() default false;
    String columnsExtraStatements() default "";
    String extraStatements() default "";

    boolean readOnly() default false;
    String auth() default "";
}
