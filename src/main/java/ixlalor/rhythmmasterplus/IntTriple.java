/*
 * Mutable holder for three ints, each zero until set; equality is by identity.
 */
package ixlalor.rhythmmasterplus;

public final class IntTriple {
  public int first;
  public int second;
  public int third;
}
