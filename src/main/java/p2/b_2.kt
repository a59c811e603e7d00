/*
 * Sealed class b_2 extends u1_2 and implements l0, adding no members.
 */
package p2

import app.coroutines.result.l0
import app.coroutines.result.u1_2

public sealed class b_2 : u1_2(), l0
