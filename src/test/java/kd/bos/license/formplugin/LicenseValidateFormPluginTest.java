/*
 * Opens lic_validate through the console host and checks its label and text field texts. It then
 * clicks the validate button; the licence server refuses here, so the form is expected to switch
 * tabap to its nongenuine tab.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.license.HostTestBase;

class LicenseValidateFormPluginTest extends HostTestBase {

    @Test
    void validationIsRefusedByTheLicenceServer() {
        host.exec("open lic_validate");
        assertEquals("为保障你的合法权益，请定期进行正版验证", host.labelText("labelap"));
        assertEquals("温馨提醒：请确保您的电脑已连接互联网", host.labelText("labelap1"));
        assertEquals("恭喜！您当前使用的是正版软件。", host.fieldValue("textfield2"));
        assertEquals("很遗憾，您当前使用的不是正版软件。", host.fieldValue("textfield211"));

        assertTrue(host.exec("item btn_validate toolbarap").contains("tab: tabap -> nongenuine"));
        assertEquals("nongenuine", host.activeTab("tabap"));
    }
}
