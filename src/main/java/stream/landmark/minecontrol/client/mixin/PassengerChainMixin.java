/*
 * Replaces two Entity passenger-stream methods with iterative depth-first walks over
 * getPassengers, using an ArrayDeque as the stack. Each method collects the whole rider tree into
 * a list before returning its stream, so the stream reflects the riders as they were at call time.
 */
package stream.landmark.minecontrol.client.mixin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the passenger stream walks with an explicit-stack depth-first
 * walk, so deep rider stacks need no nested calls.
 */
@Mixin(Entity.class)
public abstract class PassengerChainMixin {

    @Inject(method = "getIndirectPassengersStream()Ljava/util/stream/Stream;",
            at = @At("HEAD"), cancellable = true)
    private void minecontrol$flatRiders(CallbackInfoReturnable<Stream<Entity>> cir) {
        List<Entity> direct = ((Entity) (Object) this).getPassengers();
        // The rider-less case returns early, with no list or stack allocated.
        if (direct.isEmpty()) {
            cir.setReturnValue(Stream.empty());
            return;
        }
        List<Entity> out = new ArrayList<>();
        ArrayDeque<Entity> stack = new ArrayDeque<>();
        // Direct riders are pushed in reverse so the first pops first, giving pre-order in list
        // order: for riders B and C, with D riding B, the result is B, D, C.
        for (int i = direct.size() - 1; i >= 0; i--) stack.push(direct.get(i));
        while (!stack.isEmpty()) {
            Entity e = stack.pop();
            out.add(e);
            List<Entity> riders = e.getPassengers();
            // The same reverse push keeps each rider's own passengers in list order.
            for (int i = riders.size() - 1; i >= 0; i--) stack.push(riders.get(i));
        }
        cir.setReturnValue(out.stream());
    }

    /**
     * Riders are pushed in forward order, so the walk visits the last rider first; reversing then
     * yields a post-order. For self A with riders B and C, and D riding B: visited A, C, B, D,
     * returned D, B, C, A.
     */
    @Inject(method = "getPassengersAndSelf()Ljava/util/stream/Stream;",
            at = @At("HEAD"), cancellable = true)
    private void minecontrol$flatRidersAndSelf(CallbackInfoReturnable<Stream<Entity>> cir) {
        Entity self = (Entity) (Object) this;
        if (self.getPassengers().isEmpty()) {
            // With no riders the stream is just the entity itself.
            cir.setReturnValue(Stream.of(self));
            return;
        }
        List<Entity> out = new ArrayList<>();
        ArrayDeque<Entity> stack = new ArrayDeque<>();
        stack.push(self);
        while (!stack.isEmpty()) {
            Entity e = stack.pop();
            out.add(e);
            List<Entity> riders = e.getPassengers();
            for (int i = 0; i < riders.size(); i++) stack.push(riders.get(i));
        }
        // Reversed so that self comes last, after its riders.
        Collections.reverse(out);
        cir.setReturnValue(out.stream());
    }
}
