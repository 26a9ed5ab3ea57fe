/*
 * Tests for SkillCatalog and the client's use of it: an account list fed through the bridge
 * operator and applied on link, and the bundled local list loaded per mode. Of the six skills in
 * ACCOUNT, the first test expects only cow_cow_cow, zap and create_a_redeem to be selectable, in
 * price order. The first test changes the client's shared catalog and HUD rewards, and restores
 * both in finally. The second test uses a fresh catalog and touches no shared state.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ControlState;
import stream.landmark.minecontrol.snapshot.SkillCatalog;

class SkillCatalogTest {
    /**
     * Prices come out as cents: cow_cow_cow at 0.5 dollars gives 50, create_a_redeem at 5 gives
     * 500, and zap gives 150 because portal_price_cents wins over base_usd 9.
     */
    private static final String ACCOUNT = "[{\"id\":\"a\",\"slug\":\"zap\",\"label\":\"Zappy\",\"base_usd\":9,\"portal_price_cents\":150},"
            + "{\"id\":\"b\",\"slug\":\"cow_cow_cow\",\"label\":\"Cows\",\"base_usd\":0.5},"
            + "{\"id\":\"c\",\"slug\":\"create_a_redeem\",\"base_usd\":5},"
            + "{\"id\":\"d\",\"slug\":\"nuke\",\"label\":\"Nuke\",\"base_usd\":1,\"paused\":true},"
            + "{\"id\":\"e\",\"slug\":\"giant\",\"label\":\"Giant\",\"base_usd\":1,\"in_live_mode\":false},"
            + "{\"id\":\"f\",\"slug\":\"warden\",\"base_usd\":1}]";

    private static List<String> slugs(List<SkillCatalog.Skill> skills) {
        return skills.stream().map(SkillCatalog.Skill::getSlug).toList();
    }

    @Test
    void onLinkTheAccountsListReplacesTheLocalOneSelectableByPriceWithItsTitlesOnTheHud() throws Exception {
        TestGame.start();
        MineControlClient client = MineControlClient.instance;
        List<ControlState.Donation> rewards = client.getHudState().rewards;
        try {
            TestGame.bridge.operator("redeems " + ACCOUNT);
            client.onLinked();
            // Linking fetches the list in the background, so the test ticks until exactly three
            // skills are listed.
            assertTrue(TestGame.tickUntil(400, () -> client.listRedeems().size() == 3));
            assertEquals(List.of("cow_cow_cow", "zap", "create_a_redeem"), slugs(client.listRedeems()));
            assertEquals(List.of("Cows", "Zappy", "Make a Skill"), client.getHudState().rewards.stream().map(ControlState.Donation::getLabel).toList());
            // The HUD rewards follow the same order and cents: 50, 150 and 500; the unlabeled
            // create_a_redeem is shown as "Make a Skill".
            assertEquals(List.of(50L, 150L, 500L), client.getHudState().rewards.stream().map(ControlState.Donation::getCents).toList());
            assertEquals("Zappy", client.getRedeemTitle("zap"));
        } finally {
            // Back to the bundled list and its prices for the other tests; the bridge gives no list.
            TestGame.bridge.operator("redeems null");
            // The catalog is a private field, and its private loaded flag is set to true before
            // the local list is loaded for the current mode; then the HUD rewards saved before the
            // test are put back.
            Field f = MineControlClient.class.getDeclaredField("catalog");
            f.setAccessible(true);
            SkillCatalog catalog = (SkillCatalog) f.get(client);
            Field loaded = SkillCatalog.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            loaded.set(catalog, true);
            catalog.loadLocalSkills(client.getConfig().mode);
            client.getHudState().rewards = rewards;
        }
    }

    @Test
    void theLocalListFollowsTheModeAndNeverOverwritesTheAccountsList() {
        SkillCatalog catalog = new SkillCatalog();
        // Parkour mode has no selectable skills, while casual mode has some, sorted by price from
        // low to high.
        catalog.loadLocalSkills("parkour");
        assertTrue(catalog.getSelectableSkills().isEmpty());
        catalog.loadLocalSkills("casual");
        List<SkillCatalog.Skill> local = catalog.getSelectableSkills();
        assertFalse(local.isEmpty());
        for (int i = 1; i < local.size(); i++) assertTrue(local.get(i - 1).getPriceCents() <= local.get(i).getPriceCents());

        // Once an account list is in place, neither a later local load nor an empty replacement
        // may change it, so the three account skills remain.
        catalog.replaceSkills(JsonParser.parseString(ACCOUNT).getAsJsonArray());
        catalog.loadLocalSkills("casual");
        catalog.replaceSkills(new JsonArray());
        assertEquals(List.of("cow_cow_cow", "zap", "create_a_redeem"), slugs(catalog.getSelectableSkills()));
    }
}
