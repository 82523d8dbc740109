/*
 * Adds no members to i_2; it types the entries accepted by c_2.b.
 */
package u1;

public interface e_2 extends i_2 {
}
