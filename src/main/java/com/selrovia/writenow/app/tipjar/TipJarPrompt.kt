/*
 * Holds the fixed set of tip choices. Each choice pairs a label string resource and a description
 * string resource with an integer amount.
 */
package com.selrovia.writenow.app.tipjar

import com.selrovia.writenow.R

class TipJarPrompt {
    /**
     * The amount is in hundredths of the labelled dollar value: ONE_DOLLAR is 100 and TEN_DOLLARS
     * is 1000. The enum is private, so only TipJarPrompt can refer to these constants.
     */
    private enum class TipAmount(
        val labelRes: Int,
        val descriptionRes: Int,
        val amount: Int
    ) {
        ONE_DOLLAR(R.string.tip_jar_prompt_one_dollar, R.string.tip_jar_prompt_one_dollar_desc, 100),
        TWO_DOLLARS(R.string.tip_jar_prompt_two_dollars, R.string.tip_jar_prompt_two_dollars_desc, 200),
        THREE_DOLLARS(R.string.tip_jar_prompt_three_dollars, R.string.tip_jar_prompt_three_dollars_desc, 300),
        FOUR_DOLLARS(R.string.tip_jar_prompt_four_dollars, R.string.tip_jar_prompt_four_dollars_desc, 400),
        FIVE_DOLLARS(R.string.tip_jar_prompt_five_dollars, R.string.tip_jar_prompt_five_dollars_desc, 500),
        TEN_DOLLARS(R.string.tip_jar_prompt_ten_dollars, R.string.tip_jar_prompt_ten_dollars_desc, 1000);
    }
}
