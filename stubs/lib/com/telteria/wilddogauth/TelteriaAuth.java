// Stand-in for the real-time sync service's sign-in client (com.telteria.wilddogauth): sign-in is
// not rebuilt; the app only declares a field of this type.
package com.telteria.wilddogauth;

public class TelteriaAuth {
}
