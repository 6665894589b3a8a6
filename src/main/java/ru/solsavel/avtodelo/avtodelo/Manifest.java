/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant.
 */
package ru.solsavel.avtodelo.avtodelo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ru.solsavel.avtodelo.avtodelo.permission.C2D_MESSAGE";
  }
}
