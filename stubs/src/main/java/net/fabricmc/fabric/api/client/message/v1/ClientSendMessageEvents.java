/* Stand-in for Fabric API's ClientSendMessageEvents: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(ls -> message -> ls.forEach(l -> l.onSendChatMessage(message)));

    public interface Chat {
        void onSendChatMessage(String message);
    }
}
