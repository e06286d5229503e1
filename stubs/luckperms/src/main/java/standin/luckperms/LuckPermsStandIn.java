// Stand-in for the LuckPerms plugin: registers a net.luckperms.api.LuckPerms provider whose users
// and groups come from its config.yml. Only the members a rank lookup calls answer: the user
// manager, a user by id, its query options and inherited groups, a group's name and weight.
package standin.luckperms;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsStandIn extends JavaPlugin {
    /** A member this stand-in answers, by the method's name. */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        Map<String, Group> groups = new LinkedHashMap<>();
        ConfigurationSection weights = config.getConfigurationSection("groups");
        for (String name : weights == null ? Collections.<String>emptySet() : weights.getKeys(false)) {
            Object weight = weights.get(name);
            OptionalInt w = weight instanceof Number ? OptionalInt.of(((Number) weight).intValue()) : OptionalInt.empty();
            groups.put(name.toLowerCase(Locale.ROOT), proxy(Group.class,
                    (method, args) -> method.equals("getName") ? name : method.equals("getWeight") ? w : null));
        }
        QueryOptions options = proxy(QueryOptions.class, (method, args) -> null);
        UserManager users = proxy(UserManager.class, (method, args) -> {
            Player player = method.equals("getUser") ? Bukkit.getPlayer((UUID) args[0]) : null;
            if (player == null) {
                return null;   // LuckPerms knows the players that are online
            }
            List<Group> of = new ArrayList<>();
            for (String group : config.getStringList("users." + player.getName())) {
                if (groups.containsKey(group.toLowerCase(Locale.ROOT))) {
                    of.add(groups.get(group.toLowerCase(Locale.ROOT)));
                }
            }
            return proxy(User.class, (m, a) -> m.equals("getQueryOptions") ? options
                    : m.equals("getInheritedGroups") ? of : null);
        });
        LuckPerms api = proxy(LuckPerms.class, (method, args) -> method.equals("getUserManager") ? users : null);
        getServer().getServicesManager().register(LuckPerms.class, api, this);
        getLogger().info(groups.size() + " groups, " + (config.getConfigurationSection("users") == null
                ? 0 : config.getConfigurationSection("users").getKeys(false).size()) + " users.");
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (self, method, args) -> method.getName().equals("toString")
                        ? type.getSimpleName() + " (stand-in)"
                        : answer.answer(method.getName(), args)));
    }
}
