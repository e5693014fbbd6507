/*
 * Holds a permission-name string constant inside a nested permission class.
 */
package beldalia.smartgestdom;

public final class Manifest {

  public static final class permission {
    public static final String MAPS_RECEIVE="com.example.myapp.permission.MAPS_RECEIVE";
  }
}
