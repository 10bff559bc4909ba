/*
 * Configures the shared number-comparing weaver for Min. The "<" comparator makes a value below
 * the annotation's threshold the failure condition, and "less" fills the message, e.g. 3 against
 * @Min(5) is reported as "... is less than 5.0.".
 */
package jp.dorlalix.assertion.weaver.constraint;

import jp.dorlalix.assertion.constraints.Min;

/**
 * {@link Min} weaver.
 */
public class MinAssertionWeaver extends AbstractNumberComparingAssertionWeaver {

   /*****************************************************************************
    * Static variables.
    *****************************************************************************/

   private static final String COMPARATOR = "<";

   private static final String COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS = "less";

   /*****************************************************************************
    * Instance methods.
    *****************************************************************************/

   /**
    * Constructor.
    */
   public MinAssertionWeaver() {
      super(Min.class, COMPARATOR, COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS);
   }
}
