/*
 * Exercises the native reader's pure rule classes without Android. These are the launch gate and
 * its order of checks, and the state machine and page-turn ledger, which commit only settled
 * turns. They also include the render and slot plans, which place pages by binding and layout, and
 * the presentation gate and frame scheduler, which coalesce pending work. Finally the page mesh,
 * deformation lookup table and projection fit must agree on the curled page's geometry. Pages are
 * numbered from 1, and 0 in a plan means no page in that slot.
 */
package com.obvilio.muslim.nativereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that the native page reader rests on. */
public class NativeReaderRulesTest {

    @Test
    public void launchGateChecksInItsOrder() {
        // The checks run in order: debug build, then resource enabled, then GLES 3, and the first
        // failure names the reason. launch applies the same gate before its own arguments, so
        // GLES3_UNAVAILABLE wins over the bad protocol, page and strings.
        assertEquals("NOT_DEBUG_BUILD", NativeMushafReaderPolicy.capability(false, false, false).reason);
        assertEquals("RESOURCE_DISABLED", NativeMushafReaderPolicy.capability(true, false, false).reason);
        assertEquals("GLES3_UNAVAILABLE", NativeMushafReaderPolicy.capability(true, true, false).reason);
        assertEquals("GLES3_UNAVAILABLE",
                NativeMushafReaderPolicy.launch(true, true, false, 2, false, 0, "x", "y").reason);
        // With the gate open, binding and layout are trimmed and upper-cased, and page 604 is
        // allowed; a null binding is refused as INVALID_BINDING.
        NativeMushafReaderPolicy.LaunchDecision ok =
                NativeMushafReaderPolicy.launch(true, true, true, 1, true, 604, " ltr ", "spread");
        assertTrue(ok.allowed);
        assertEquals("LTR", ok.binding);
        assertEquals("SPREAD", ok.layout);
        assertEquals("INVALID_BINDING",
                NativeMushafReaderPolicy.launch(true, true, true, 1, true, 1, null, "AUTO").reason);
    }

    @Test
    public void stateMachineAndLedgerCommitOnlySettledTurns() {
        // A turn is refused until the GPU is ready, and gpuReady succeeds only once. During a turn
        // a zoom change is refused. Finishing at 1.5 leaves the state ZOOMED, where turns are
        // refused, and zooming to 1.01 counts as unzoomed and returns to READY.
        NativeReaderStateMachine machine = new NativeReaderStateMachine();
        assertFalse(machine.beginTurn());
        assertTrue(machine.gpuReady());
        assertFalse(machine.gpuReady());
        assertTrue(machine.beginTurn());
        assertFalse(machine.zoomChanged(2f));
        assertTrue(machine.beginSettling());
        assertTrue(machine.finishInteraction(1.5f));
        assertEquals(NativeReaderStateMachine.State.ZOOMED, machine.getState());
        assertFalse(machine.beginTurn());
        assertTrue(machine.zoomChanged(1.01f));
        assertEquals(NativeReaderStateMachine.State.READY, machine.getState());
        // After fail, zoom changes are refused; once closed, a later fail leaves the state at
        // CLOSED.
        machine.fail();
        assertFalse(machine.zoomChanged(1f));
        machine.close();
        machine.fail();
        assertEquals(NativeReaderStateMachine.State.CLOSED, machine.getState());

        // At 603 of 604, a two-page forward turn and a zero direction are refused, while one page
        // forward is accepted. A turn cannot complete before settling, progress is clamped to 1,
        // and completing with false leaves the page at 603.
        NativePageTurnLedger ledger = new NativePageTurnLedger(603, 604);
        assertFalse(ledger.begin(1, 2));
        assertFalse(ledger.begin(0, 1));
        assertTrue(ledger.begin(1, 1));
        assertFalse(ledger.complete(true));
        ledger.update(1.7f);
        assertEquals(1f, ledger.getProgress(), 0f);
        assertTrue(ledger.startSettling());
        assertFalse(ledger.complete(false));
        assertEquals(603, ledger.getPageNumber());
        // A completed two-page turn back moves 603 to 601, and cancel returns a begun turn to
        // IDLE.
        assertTrue(ledger.begin(-1, 2));
        ledger.startSettling();
        assertTrue(ledger.complete(true));
        assertEquals(601, ledger.getPageNumber());
        ledger.begin(1, 1);
        ledger.cancel();
        assertEquals(NativePageTurnLedger.Phase.IDLE, ledger.getPhase());
        try {
            // A starting page beyond the page count is refused at construction.
            new NativePageTurnLedger(605, 604);
            fail("page outside the book");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void renderPlansPlacePagesForBindingAndLayout() {
        // In a right-to-left spread around page 4, page 3 sits right and 4 left. A left-to-right
        // first page sits right with nothing on the left, and a single page uses the left slot and
        // leaves the right at 0.
        NativePageRenderPlan rtlSpread = NativePageRenderPlan.idle(4, 10, true, true);
        assertEquals(3, rtlSpread.staticRight);
        assertEquals(4, rtlSpread.staticLeft);
        NativePageRenderPlan ltrFirst = NativePageRenderPlan.idle(1, 10, true, false);
        assertEquals(0, ltrFirst.staticLeft);
        assertEquals(1, ltrFirst.staticRight);
        NativePageRenderPlan portrait = NativePageRenderPlan.idle(7, 10, false, true);
        assertEquals(7, portrait.staticLeft);
        assertEquals(0, portrait.staticRight);

        // A single left-to-right page turning forward from 5 uses mesh direction 1, shows 7 on the
        // right and focuses 6 once committed.
        NativePageRenderPlan ltrNext = NativePageRenderPlan.turn(5, 1, 1, 10, false, false);
        assertEquals(1, ltrNext.meshDirection);
        assertEquals(7, ltrNext.staticRight);
        assertEquals(6, ltrNext.focusedPageAfterCommit);
        // A left-to-right spread turning forward from 3 carries 3 on the leaf's front and 4 on its
        // back, keeps 2 on the left and reveals 5 on the right.
        NativePageRenderPlan ltrSpreadNext = NativePageRenderPlan.turn(3, 1, 2, 10, true, false);
        assertEquals(3, ltrSpreadNext.movingFront);
        assertEquals(4, ltrSpreadNext.movingBack);
        assertEquals(5, ltrSpreadNext.staticRight);
        assertEquals(2, ltrSpreadNext.staticLeft);
        List<Integer> resident = new ArrayList<>();
        // The resident window around page 4 of ten, in a left-to-right spread, holds at least
        // pages 2 to 7 and never 8.
        for (int page : NativePageRenderPlan.residentWindow(4, 10, true, false)) resident.add(page);
        assertTrue(resident.toString(), resident.containsAll(java.util.Arrays.asList(2, 3, 4, 5, 6, 7)));
        assertFalse(resident.contains(8));
        // A two-page step outside spread mode is refused, and so is a forward turn from the last
        // page, 10.
        for (int[] bad : new int[][] {{5, 1, 2, 0}, {10, 1, 1, 0}}) {
            try {
                NativePageRenderPlan.turn(bad[0], bad[1], bad[2], 10, bad[3] == 1, false);
                fail("turn accepted " + java.util.Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }

        // Forward from 4 in a ten-page right-to-left spread, 4 is the visible source, 5 is hidden
        // on the leaf, 6 lies underneath, and the mesh direction is -1.
        NativePageSlotPlan forward = NativePageSlotPlan.rtlSpread(4, 1, 10);
        assertEquals(4, forward.sourceVisible);
        assertEquals(5, forward.leafHidden);
        assertEquals(6, forward.underSource);
        assertEquals(-1, forward.meshDirection);
        // Onto the last spread of a five-page book, nothing lies under the leaf.
        assertEquals(0, NativePageSlotPlan.rtlSpread(3, 1, 5).underSource);
        // Turning back from 3, page 1 lies underneath and the mesh direction flips to 1; from 2
        // there is no earlier spread and the plan throws IllegalStateException.
        NativePageSlotPlan back = NativePageSlotPlan.rtlSpread(3, -1, 10);
        assertEquals(1, back.underSource);
        assertEquals(1, back.meshDirection);
        try {
            NativePageSlotPlan.rtlSpread(2, -1, 10);
            fail("turned back from the first spread");
        } catch (IllegalStateException expected) {
            // refused
        }
        // With the third argument true, direction -1 takes u = 1.2 to 0, while direction 1 leaves
        // 0.25 unchanged.
        assertEquals(0f, NativePageSlotPlan.transformedU(1.2f, -1, true), 0f);
        assertEquals(0.25f, NativePageSlotPlan.transformedU(0.25f, 1, true), 0f);
    }

    @Test
    public void presentationTokensAndFramesCoalesce() {
        // Each request supersedes the last. The older token fails to acknowledge, the newest
        // succeeds once, and cancel voids the outstanding one. The next token after cancel skips
        // past third + 1.
        NativeTurnPresentationGate gate = new NativeTurnPresentationGate();
        long first = gate.request();
        long second = gate.request();
        assertFalse(gate.acknowledge(first));
        assertTrue(gate.acknowledge(second));
        assertFalse(gate.acknowledge(second));
        long third = gate.request();
        gate.cancel();
        assertFalse(gate.acknowledge(third));
        assertTrue(gate.request() > third + 1);

        List<Runnable> posted = new ArrayList<>();
        List<float[]> poses = new ArrayList<>();
        // The fake poster queues callbacks so the test can run frames by hand; the output records
        // each pose as progress, grab Y and mesh direction.
        NativeTurnFrameScheduler scheduler = new NativeTurnFrameScheduler(
                new NativeTurnFrameScheduler.FramePoster() {
                    @Override public void postFrame(Runnable callback) { posted.add(callback); }
                    @Override public void removeFrame(Runnable callback) { posted.remove(callback); }
                },
                new NativeTurnFrameScheduler.Output() {
                    @Override public void setTurn(float progress, float grabY, int meshDirection) {
                        poses.add(new float[] {progress, grabY, meshDirection});
                    }
                    @Override public void requestRender() { }
                });
        // Two schedules before a frame post a single callback, and running it applies only the
        // latest pose, 0.2.
        scheduler.schedule(0.1f, 0.5f, 1);
        scheduler.schedule(0.2f, 0.5f, 1);
        assertEquals(1, posted.size());
        posted.remove(0).run();
        assertEquals(1, poses.size());
        assertEquals(0.2f, poses.get(0)[0], 0f);
        // applyImmediately withdraws the pending frame and writes 0.9 at once, so the queued 0.3
        // is never applied.
        scheduler.schedule(0.3f, 0.5f, 1);
        scheduler.applyImmediately(0.9f, 0.5f, -1, false);
        assertTrue(posted.isEmpty());
        assertEquals(0.9f, poses.get(1)[0], 0f);
    }

    @Test
    public void meshAndLookupTableCurlTheSamePage() {
        // Rows hold 17 vertices, so vertex 16 ends the first row, at x = -1 while flat. The flat
        // mesh has no depth, and 16 by 4 quads of two triangles each need 384 indices.
        NativePageMesh mesh = new NativePageMesh(16, 4, 1f, 1.5f, -1);
        float[] flat = mesh.vertices();
        assertEquals(-1f, flat[16 * NativePageMesh.FLOATS_PER_VERTEX], 1e-5);
        assertEquals(0f, mesh.maximumZ(), 0f);
        assertEquals(16 * 4 * 6, mesh.indexCount());

        NativePageDeformationLut lut = new NativePageDeformationLut(16, 8, 1f, 1.5f);
        // At 0.5 and 0.5 the mesh lifts off the plane. The table sampled at the same u, with row 2
        // of 4 as v = 0.5, matches every fourth vertex within 1e-3 in x and z and within 1e-6 in
        // y.
        mesh.update(0.5f, 0.5f);
        assertTrue(mesh.maximumZ() > 0f);
        float[] sampled = new float[3];
        for (int column = 0; column <= 16; column += 4) {
            int vertex = (2 * 17 + column) * NativePageMesh.FLOATS_PER_VERTEX;
            lut.samplePosition(column / 16f, 0.5f, 0.5f, 0.5f, -1, sampled, 0);
            assertEquals(mesh.vertices()[vertex], sampled[0], 1e-3);
            assertEquals(mesh.vertices()[vertex + 1], sampled[1], 1e-6);
            assertEquals(mesh.vertices()[vertex + 2], sampled[2], 1e-3);
        }
        // With u = 1, v = 0 and direction 1, the sampled x lands within 0.02 of -1.
        lut.samplePosition(1f, 0f, 1f, 0.5f, 1, sampled, 0);
        assertEquals(-1f, sampled[0], 0.02);

        float[] frame = new float[6];
        // For these arguments the frame's centre is at 0.5 and its half-width at 0.55.
        lut.writeFrame(0f, 0.5f, 1, 4, 0.1f, frame, 0);
        assertEquals(0.5f, frame[NativePageDeformationLut.CENTER_X], 1e-5);
        assertEquals(0.55f, frame[NativePageDeformationLut.HALF_WIDTH], 1e-5);
        // The mesh-aware camera distance is never less than the flat-page fit, and doubling the
        // third argument halves it.
        float distance = lut.requiredDistanceForMesh(0.5f, false, 1f, 0f, 0.5f, 0.5f, 1, 4);
        assertTrue(distance >= NativeProjectionFit.requiredDistance(0.5f, false, 1f, 1f, 1.5f, 0f));
        assertEquals(distance / 2f, lut.requiredDistanceForMesh(0.5f, false, 2f, 0f, 0.5f, 0.5f, 1, 4), 1e-5);
        // At the distance fitted to the curled mesh, every vertex projects inside normalised
        // device coordinates on both axes.
        float cameraAt = NativeProjectionFit.requiredDistanceForMesh(0.5f, false, 1f, 1f, 1.5f, 0f, mesh.vertices());
        for (int i = 0; i < mesh.vertices().length; i += NativePageMesh.FLOATS_PER_VERTEX) {
            float[] v = mesh.vertices();
            assertTrue(Math.abs(NativeProjectionFit.ndcY(v[i + 1], v[i + 2], cameraAt)) <= 1f);
            assertTrue(Math.abs(NativeProjectionFit.ndcX(v[i], v[i + 2], 0f, cameraAt, 0.5f)) <= 1f);
        }
        try {
            NativeProjectionFit.requiredDistance(0.5f, false, 0.5f, 1f, 1f, 0f);
            fail("edge fill below 1 accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
