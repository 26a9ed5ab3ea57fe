/* Stand-in for Minecraft's PlayerModel: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel {
    public final ModelPart head = new ModelPart();
    public final ModelPart leftArm = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftLeg = new ModelPart();
    public final ModelPart rightLeg = new ModelPart();

    public void setupAnim(AvatarRenderState state) {}
}
