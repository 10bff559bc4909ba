/*
 * Configures the shared number-comparing weaver for Max. The ">" comparator makes a value above
 * the annotation's threshold the failure condition, and "greater" fills the message, e.g. 11
 * against @Max(10) is reported as "... is greater than 10.0.".
 */
package jp.dorlalix.assertion.weaver.constraint;

import jp.dorlalix.assertion.constraints.Max;

/**
 * {@link Max} weaver.
 */
public class MaxAssertionWeaver extends AbstractNumberComparingAssertionWeaver {

   /*****************************************************************************
    * Static variables.
    *****************************************************************************/

   private static final String COMPARATOR = ">";

   private static final String COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS = "greater";

   /*****************************************************************************
    * Instance methods.
    *****************************************************************************/

   /**
    * Constructor.
    */
   public MaxAssertionWeaver() {
      super(Max.class, COMPARATOR, COMPARATIVE_WORD_FOR_NUMBER_OUT_OF_BOUNDS);
   }
}
