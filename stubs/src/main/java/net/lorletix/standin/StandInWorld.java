/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import org.bukkit.World;

record StandInWorld(String getName, Environment getEnvironment) implements World {
}
