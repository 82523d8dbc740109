/*
 * Adds no members to i_2; it types the entries accepted by c_2.e.
 */
package u1;

public interface g_2 extends i_2 {
}
