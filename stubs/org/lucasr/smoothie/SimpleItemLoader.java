/*
 * Stand-in for Smoothie's SimpleItemLoader (Smoothie is not served here): an ItemLoader
 * with one item per row.
 */
package org.lucasr.smoothie;

public abstract class SimpleItemLoader<Params, Result> extends ItemLoader<Params, Result> {
}
