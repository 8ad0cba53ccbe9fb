/*
 * Transformation from one value to another, used by Either's map operations.
 */
package de.fendania.shop.functional;

public interface Mapper<FROM, TO> {
    TO map(FROM value);
}
