/*
 * One price option with a wait time and default and selected flags. Its helpers subtract a
 * positive discount, floored at zero, and format values with '.' and two digits.
 */
package ru.calbeto.maximaclient.app.price;

import app.util.DoubleUtils;
import app.util.StringUtils;

public final class PriceItem
{
    Double value;
    public int waitMinutes;
    public boolean isDefault;
    public boolean isSelected;
    
    /**
     * Used by the parser: value starts at 0.0 and waitMinutes at -1 until the JSON fields
     * overwrite them.
     */
    PriceItem() {
        this(0.0, -1, false, false);
    }
    
    public PriceItem(final Double value, final int waitMinutes, final boolean isDefault, final boolean isSelected) {
        this.value = value;
        this.waitMinutes = waitMinutes;
        this.isDefault = isDefault;
        this.isSelected = isSelected;
    }
    
    public static String formatDiscounted(final double price, final double discount) {
        if (!(discount <= 0.0) && !DoubleUtils.isZero(discount)) {
            return StringUtils.formatNumber(Math.max(0.0, price - discount), '.', 2);
        }
        return formatPrice(price);
    }
    
    public static String formatPrice(final double n) {
        return StringUtils.formatNumber(n, '.', 2);
    }
    
    /**
     * A zero, negative or near-zero discount leaves the value unchanged; otherwise, e.g. value 150
     * with discount 200 gives max(0, -50) = 0.
     */
    public double discounted(final double discount) {
        if (!(discount <= 0.0) && !DoubleUtils.isZero(discount)) {
            return Math.max(0.0, this.value - discount);
        }
        return this.value;
    }
    
    public String formatValue() {
        return formatPrice(this.value);
    }
    
    public String formatWithBonus(final double n) {
        return formatDiscounted(this.value, n);
    }
    
    public double getValue() {
        return this.value;
    }
}
