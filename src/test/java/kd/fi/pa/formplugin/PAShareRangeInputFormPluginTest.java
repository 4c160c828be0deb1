/*
 * Opens the pa_sharerangeinput dialog from a bare opener, whose anonymous plug-in records each
 * close callback as actionId:returnData. The test checks the addValue prefill and the reset
 * button, then checks that determine closes the dialog and hands the input back.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

class PAShareRangeInputFormPluginTest {

    @Test
    void dialogIsPrefilledResetsAndReturnsTheInputToTheOpener() {
        Host.reset();
        FormView opener = Host.open("test_opener", null, null);
        List<String> received = new ArrayList<>();
        AbstractFormPlugin openerPlugin = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                received.add(e.getActionId() + ":" + e.getReturnData());
            }
        };
        // The plug-in is bound to the opener's view so the close callback that names it returns to
        // that page.
        openerPlugin.setView(opener);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pa_sharerangeinput");
        p.setCustomParam("addValue", "A01\nA02");
        p.setCloseCallBack(new CloseCallBack(openerPlugin, "otherCallBack"));
        opener.showForm(p);
        FormView dialog = Host.current();
        assertEquals("A01\nA02", dialog.getModel().getValue("inputvalue"));

        // Reset empties the input to an empty string without closing the dialog.
        dialog.itemClick("toolbarap", "reset");
        assertEquals("", dialog.getModel().getValue("inputvalue"));
        assertFalse(dialog.isClosed());

        dialog.set("inputvalue", "B01", -1);
        dialog.itemClick("toolbarap", "determine");
        // Determine closes the dialog, the callback receives B01 under otherCallBack, and the
        // opener becomes current again.
        assertTrue(dialog.isClosed());
        assertEquals(Collections.singletonList("otherCallBack:B01"), received);
        assertSame(opener, Host.current());
    }
}
