// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile (not served): plain, only what mc3 and the stand-in server call.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
