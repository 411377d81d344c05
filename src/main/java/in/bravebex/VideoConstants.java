/*
 * An empty class that declares no fields, methods or constants.
 */
package in.bravebex;

public class VideoConstants {
}
