/*
 * Draws a SkinBlockEntity as a full-block cube whose six faces each show the whole reskin texture.
 * Each frame, extractRenderState fills the base state and asks ReskinTextures for the texture id,
 * which also starts loading the image the first time a key is seen. submit then queues custom
 * geometry, and drawCube fills it with vertices. Because the id is looked up every frame, a block
 * shows the test pattern until its texture registers and then switches with no extra calls.
 */
package stream.landmark.minecontrol.snapshot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * BlockEntityRenderer that draws a unit cube textured on every face with the
 * block entity's submission reskin, or the "test" pattern while it loads.
 */
public class ReskinBlockRenderer implements BlockEntityRenderer<SkinBlockEntity, ReskinBlockRenderer.ReskinRenderState> {

    @Override
    public ReskinRenderState createRenderState() {
        return new ReskinRenderState();
    }

    @Override
    public void extractRenderState(SkinBlockEntity blockEntity, ReskinRenderState state, float partialTick,
                             Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderState.extractBase(blockEntity, state, breakProgress);
        // The lookup runs every frame, so it both starts the asynchronous load and polls whether
        // it has finished.
        state.texture = ReskinTextures.resolveTexture(blockEntity.getReskinId());
    }

    @Override
    public void submit(ReskinRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        if (state.texture == null) return;

        // The lambda captures lightCoords from the extracted state, so the geometry uses the light
        // read during extraction, not the light at draw time.
        submitNodeCollector.submitCustomGeometry(poseStack,
                RenderTypes.entityCutout(state.texture), (pose, buffer) -> drawCube(pose, buffer, state.lightCoords));
    }

    /**
     * Emits the six faces of the unit cube, each covering the whole texture.
     */
    private static void drawCube(PoseStack.Pose pose, VertexConsumer buffer, int packedLight) {
        // Packed light holds block light in the low 16 bits and sky light in the high 16 bits;
        // setUv2 takes them as two values.
        int light2 = packedLight & 0xFFFF;
        int light3 = (packedLight >> 16) & 0xFFFF;
        // The overlay value is split the same way for setUv1.
        int overlayU = OverlayTexture.NO_OVERLAY & 0xFFFF;
        int overlayV = (OverlayTexture.NO_OVERLAY >> 16) & 0xFFFF;

        // Each call lists four corners in block-local 0..1 coordinates, then the outward normal;
        // this one is the z=0 face with normal -z. Corner order must match the UVs set in addFace,
        // or the texture appears rotated or mirrored.
        addFace(pose, buffer, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, light2, light3, overlayU, overlayV, 0, 0, -1);
        addFace(pose, buffer, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, light2, light3, overlayU, overlayV, 0, 0,  1);
        addFace(pose, buffer, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, light2, light3, overlayU, overlayV, -1, 0, 0);
        addFace(pose, buffer, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, light2, light3, overlayU, overlayV,  1, 0, 0);
        addFace(pose, buffer, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, light2, light3, overlayU, overlayV, 0,  1, 0);
        addFace(pose, buffer, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, light2, light3, overlayU, overlayV, 0, -1, 0);
    }

    private static void addFace(PoseStack.Pose pose, VertexConsumer buffer,
                                int x0, int y0, int z0, int x1, int y1, int z1,
                                int x2, int y2, int z2, int x3, int y3, int z3,
                                int light2, int light3, int overlayU, int overlayV,
                                int nx, int ny, int nz) {
        // UVs run bottom-left, bottom-right, top-right, top-left (v=0 is the top row), so each
        // face's first corner must be a lower corner.
        addVertex(pose, buffer, x0, y0, z0, 0.0f, 1.0f, light2, light3, overlayU, overlayV, nx, ny, nz);
        addVertex(pose, buffer, x1, y1, z1, 1.0f, 1.0f, light2, light3, overlayU, overlayV, nx, ny, nz);
        addVertex(pose, buffer, x2, y2, z2, 1.0f, 0.0f, light2, light3, overlayU, overlayV, nx, ny, nz);
        addVertex(pose, buffer, x3, y3, z3, 0.0f, 0.0f, light2, light3, overlayU, overlayV, nx, ny, nz);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer buffer,
                                  float x, float y, float z, float u, float v,
                                  int light2, int light3, int overlayU, int overlayV,
                                  int nx, int ny, int nz) {
        // The white vertex color leaves texture colors unchanged; the pose transforms both the
        // position and the normal.
        buffer.addVertex(pose, x, y, z)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setUv1(overlayU, overlayV)
                .setUv2(light2, light3)
                .setNormal(pose, nx, ny, nz);
    }

    /** Render state carrying the resolved texture handle. */
    public static class ReskinRenderState extends BlockEntityRenderState {
        /**
         * Set in extractRenderState and read in submit.
         */
        Identifier texture;
    }
}
