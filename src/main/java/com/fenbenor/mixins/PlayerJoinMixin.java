package com.fenbenor.mixins;

import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public class PlayerJoinMixin {
    @Inject(method = "onPlayerConnect", at = @At("TAIL"))
    private void onPlayerConnect(class_2535 connection, class_3222 player, CallbackInfo ci) {
        // This will be called when a player connects
        // Machine code checking is handled via the JOIN event handlers
    }
}
