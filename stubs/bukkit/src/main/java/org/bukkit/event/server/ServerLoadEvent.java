// Stand-in for org.bukkit.event.server.ServerLoadEvent: every plugin is enabled.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerLoadEvent extends Event {
}
