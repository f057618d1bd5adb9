/*
 * Loads the built plugin jar through a fresh Bukkit plugin manager and command map for each test,
 * then drives it with commands, sign clicks, deaths and respawns from mocked players. The plugin's
 * live config is seeded after enabling with five cell points and a cop point, and the helpers read
 * that same config back to check who is a cop. Assertions check the messages, armour, named and
 * enchanted items and teleports the plugin applies to the mocks. Listeners are unregistered after
 * each test because Bukkit's handler lists are static.
 */
package me.velreren.prison;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

// Loads the built plugin jar with Bukkit's own plugin manager, as the server does, and plays each command and event through it.
public class PrisonIT {

	/**
	 * Prefix the plugin puts before each chat message; assertTold and the death-message checks
	 * build expected text from it.
	 */
	static final String TAG = ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] ";
	/**
	 * Static because Bukkit.setServer accepts a server only once per JVM, so every test shares
	 * this mock and its stubbings.
	 */
	static Server server = mock(Server.class);
	static World world = mock(World.class);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	SimpleCommandMap commands;
	SimplePluginManager manager;
	Plugin plugin;
	FileConfiguration config;
	List<Location> cells = new ArrayList<Location>();
	Location copPoint = new Location(world, 100, 70, 100);

	@BeforeClass
	public static void server() throws Exception {
		when(server.getLogger()).thenReturn(Logger.getLogger("Server"));
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		Bukkit.setServer(server);
		net.minecraft.server.v1_8_R3.DispenserRegistry.c();
		Class.forName("net.minecraft.server.v1_8_R3.Enchantment");
	}

	@Before
	public void load() throws Exception {
		// A new command map and plugin manager for each test keep one test's commands and plugin
		// from reaching the next.
		commands = new SimpleCommandMap(server);
		manager = new SimplePluginManager(server, commands);
		// Stubbing again replaces the previous test's answer, so the plugin always finds the
		// current manager.
		when(server.getPluginManager()).thenReturn(manager);
		// Without a registered loader, loadPlugin would find no loader for the .jar file.
		manager.registerInterface(JavaPluginLoader.class);
		File jar = new File(folder.getRoot(), "prison.jar");
		// The system property "jar" must name the built plugin; copying it puts the plugin's data
		// folder, which Bukkit places beside the jar, inside the temporary folder.
		Files.copy(new File(System.getProperty("jar")).toPath(), jar.toPath());
		plugin = manager.loadPlugin(jar);
		manager.enablePlugin(plugin);
		config = plugin.getConfig();
		// Cell n is at (n*10, 64, -n); for n = 3 that is (30, 64, -3), and assertInCell compares
		// teleports against these five points.
		for(int n = 1; n <= 5; n++){
			cells.add(new Location(world, n * 10, 64, -n));
			config.set("prisoner" + n + ".x", n * 10);
			config.set("prisoner" + n + ".y", 64);
			config.set("prisoner" + n + ".z", -n);
		}
		// Matches copPoint, so a cop teleport or respawn can be compared with equals.
		config.set("cop.x", 100);
		config.set("cop.y", 70);
		config.set("cop.z", 100);
	}

	@After
	public void unload(){
		// Handler lists are static, so without this the previous plugin's listeners would still
		// receive events.
		HandlerList.unregisterAll();
	}

	/**
	 * Gives each name its own mock with its own inventory mock; getInventory returns that same
	 * mock on every call, which is what verify(p.getInventory()) relies on. A name that was never
	 * registered gets null from server.getPlayer.
	 */
	Player player(String name){
		Player p = mock(Player.class);
		when(p.getName()).thenReturn(name);
		when(p.getPlayer()).thenReturn(p);
		when(p.getServer()).thenReturn(server);
		when(p.getWorld()).thenReturn(world);
		// Block position of this point is (12, 65, -4), because -3.2 floors to -4; the setcell and
		// setcop tests expect those numbers.
		when(p.getLocation()).thenReturn(new Location(world, 12.7, 65, -3.2));
		when(p.getInventory()).thenReturn(mock(PlayerInventory.class));
		when(server.getPlayer(name)).thenReturn(p);
		return p;
	}

	Player cop(String name){
		Player p = player(name);
		// Replaces the whole list with just this name; the list is mutable so the plugin can add
		// and remove entries.
		config.set("cops", new ArrayList<String>(Arrays.asList(name)));
		return p;
	}

	void run(Player p, String command){
		commands.dispatch(p, command);
	}

	void click(Player p, String lastLine){
		Block block = mock(Block.class);
		Sign sign = mock(Sign.class);
		when(block.getState()).thenReturn(sign);
		// Only the fourth line is stubbed, with a colour code in front, as on a sign the plugin
		// formats.
		when(sign.getLine(3)).thenReturn(ChatColor.AQUA + lastLine);
		manager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP));
	}

	/**
	 * The drops list is mutable and starts with one item, so a test can see whether the plugin
	 * clears it; the default death message is "died" and killer may be null.
	 */
	PlayerDeathEvent killed(Player dead, Player killer){
		when(dead.getLastDamageCause()).thenReturn(new EntityDamageEvent(dead, DamageCause.ENTITY_ATTACK, 5.0));
		when(dead.getKiller()).thenReturn(killer);
		PlayerDeathEvent e = new PlayerDeathEvent(dead, new ArrayList<ItemStack>(Arrays.asList(new ItemStack(Material.DIAMOND_HELMET))), 0, "died");
		manager.callEvent(e);
		return e;
	}

	List<String> cops(){
		return config.getStringList("cops");
	}

	void assertTold(Player p, String message){
		verify(p).sendMessage(TAG + message);
	}

	void assertArmour(Player p, String kind){
		verify(p.getInventory()).setHelmet(new ItemStack(Material.valueOf(kind + "_HELMET")));
		verify(p.getInventory()).setChestplate(new ItemStack(Material.valueOf(kind + "_CHESTPLATE")));
		verify(p.getInventory()).setLeggings(new ItemStack(Material.valueOf(kind + "_LEGGINGS")));
		verify(p.getInventory()).setBoots(new ItemStack(Material.valueOf(kind + "_BOOTS")));
	}

	void assertItems(Player p, Object... nameEnchantmentLevel){
		ArgumentCaptor<ItemStack> items = ArgumentCaptor.forClass(ItemStack.class);
		// Expects exactly one addItem call per triple, in order; for example six arguments demand
		// two calls, the first checked against entries 0 to 2 and the second against entries 3 to
		// 5. Display names are compared with colours stripped.
		verify(p.getInventory(), times(nameEnchantmentLevel.length / 3)).addItem(items.capture());
		for(int n = 0; n < nameEnchantmentLevel.length; n += 3){
			ItemStack i = items.getAllValues().get(n / 3);
			assertEquals(nameEnchantmentLevel[n], ChatColor.stripColor(i.getItemMeta().getDisplayName()));
			assertEquals(nameEnchantmentLevel[n + 2], i.getEnchantmentLevel((Enchantment) nameEnchantmentLevel[n + 1]));
		}
	}

	void assertCop(Player p){
		String name = p.getName();
		assertTrue(cops().contains(name));
		verify(p).setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.DARK_PURPLE +"Cop" + ChatColor.DARK_GRAY + "] "+ ChatColor.RESET + ChatColor.BOLD + name + ChatColor.GREEN);
		assertArmour(p, "DIAMOND");
	}

	void assertPrisoner(Player p){
		String name = p.getName();
		assertFalse(cops().contains(name));
		verify(p).setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.GRAY +"Prisoner" + ChatColor.DARK_GRAY + "] "+ ChatColor.RESET + name);
		assertArmour(p, "CHAINMAIL");
		// Also demands that the sword is the only item added.
		assertItems(p, "Prisoner Sword", Enchantment.DAMAGE_ALL, 2);
	}

	void assertInCell(Player p){
		ArgumentCaptor<Location> at = ArgumentCaptor.forClass(Location.class);
		// Fails unless exactly one teleport happened.
		verify(p).teleport(at.capture());
		assertTrue(cells.contains(at.getValue()));
	}

	@Test
	public void enableRegistersListenerAndWritesConfig() throws Exception {
		File saved = new File(plugin.getDataFolder(), "config.yml");
		// Only "cops: []" may be on disk, since the cell and cop values seeded in load were set in
		// memory after enabling.
		assertEquals("cops: []", new String(Files.readAllBytes(saved.toPath())).trim());
		assertFalse(HandlerList.getRegisteredListeners(plugin).isEmpty());
	}

	@Test
	public void prisonAloneListsHelp(){
		Player p = player("Alice");
		run(p, "prison");
		// Nine help lines; the console gets a refusal instead.
		verify(p, times(9)).sendMessage(anyString());
		verify(p).sendMessage(ChatColor.GREEN + "setcell3 - Sets cell #3");
		ConsoleCommandSender console = mock(ConsoleCommandSender.class);
		commands.dispatch(console, "prison");
		verify(console).sendMessage(TAG + ChatColor.RED + "Only players can do this!");
	}

	@Test
	public void setcellStoresBlockPosition(){
		Player p = player("Alice");
		run(p, "prison setcell3");
		assertTold(p, ChatColor.GREEN + "Startpoint Set.");
		// Read from disk, so the command must save the config as well as set it.
		YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
		assertEquals(Arrays.asList(12, 65, -4), Arrays.asList(saved.getInt("prisoner3.x"), saved.getInt("prisoner3.y"), saved.getInt("prisoner3.z")));
	}

	@Test
	public void setcopStoresBlockPosition(){
		run(player("Alice"), "prison setcop");
		assertEquals(Arrays.asList(12, 65, -4), Arrays.asList(config.getInt("cop.x"), config.getInt("cop.y"), config.getInt("cop.z")));
	}

	@Test
	public void addcopMakesTargetACop(){
		Player op = player("Alice");
		when(op.isOp()).thenReturn(true);
		Player bob = player("Bob");
		run(op, "prison addcop Bob");
		assertCop(bob);
		assertItems(bob, "Cop Sword", Enchantment.DAMAGE_ALL, 5, "Baton", Enchantment.KNOCKBACK, 10);
		verify(bob).teleport(copPoint);
		assertTold(op, ChatColor.GREEN + "Bob is now a cop.");
		verify(bob).sendMessage(startsWith(TAG + ChatColor.GREEN + "You are now a Cop, thanks to Alice."));
	}

	@Test
	public void addcopRefusals(){
		Player alice = player("Alice");
		Player bob = player("Bob");
		run(alice, "prison addcop Bob");
		assertTold(alice, ChatColor.DARK_RED + "You must be OP to do this!");
		when(alice.isOp()).thenReturn(true);
		run(alice, "prison addcop");
		run(alice, "prison addcop Nobody");
		assertTold(alice, ChatColor.RED + "Nobody is not online!");
		cop("Bob");
		run(alice, "prison addcop Bob");
		assertTold(alice, ChatColor.RED + "Bob is already a cop!");
		// Counts every message to Alice: the bare "addcop" with no name must send nothing, leaving
		// only the three refusals.
		verify(alice, times(3)).sendMessage(anyString());
		assertEquals(Arrays.asList("Bob"), cops());
		verify(bob, never()).teleport(any(Location.class));
	}

	@Test
	public void leaveDropsRolesAndKicks(){
		Player bob = player("Bob");
		click(bob, "Prisoner.");
		config.set("cops", new ArrayList<String>(Arrays.asList("Bob", "Carl")));
		run(bob, "prison leave");
		// Only the leaving player's entry goes; the other cop stays.
		assertEquals(Arrays.asList("Carl"), cops());
		verify(bob).kickPlayer(TAG + ChatColor.GREEN + "You Left The Game. Join to Play Again!");
		click(bob, "Prisoner.");
		// The click after leaving must again send the prisoner welcome, so two sends in total.
		verify(bob, times(2)).sendMessage(TAG + ChatColor.GREEN + "You are now a Prisoner. Kill a cop and become great!");
	}

	@Test
	public void yesTurnsCopIntoPrisoner(){
		Player bob = cop("Bob");
		run(bob, "prison yes");
		assertPrisoner(bob);
		verify(bob.getInventory()).clear();
		assertInCell(bob);
		Player carl = player("Carl");
		run(carl, "prison yes");
		// A non-cop saying yes gets no inventory change and no message.
		verifyNoInteractions(carl.getInventory());
		verify(carl, never()).sendMessage(anyString());
	}

	@Test
	public void signsBecomeJoinSigns(){
		Player p = player("Alice");
		// "[cop]" and "[Prisoner]" differ in case and both are converted; a sign with any other
		// first line keeps all four lines as typed.
		SignChangeEvent cop = new SignChangeEvent(mock(Block.class), p, new String[]{"[cop]", "", "", ""});
		SignChangeEvent prisoner = new SignChangeEvent(mock(Block.class), p, new String[]{"[Prisoner]", "", "", ""});
		SignChangeEvent other = new SignChangeEvent(mock(Block.class), p, new String[]{"[Shop]", "x", "", ""});
		manager.callEvent(cop);
		manager.callEvent(prisoner);
		manager.callEvent(other);
		assertEquals(Arrays.asList("[Prison]", "Click here to:", "Become a", "Cop."), stripped(cop.getLines()));
		assertEquals(Arrays.asList("[Prison]", "Click here to:", "Join as a", "Prisoner."), stripped(prisoner.getLines()));
		assertEquals(Arrays.asList("[Shop]", "x", "", ""), Arrays.asList(other.getLines()));
		verify(p, times(2)).sendMessage(ChatColor.GREEN + "Sign Made");
	}

	List<String> stripped(String[] lines){
		List<String> out = new ArrayList<String>();
		for(String line : lines){
			out.add(ChatColor.stripColor(line));
		}
		return out;
	}

	@Test
	public void copSignMakesACop(){
		Player bob = player("Bob");
		click(bob, "Cop.");
		assertCop(bob);
		assertItems(bob, "Cop Sword", Enchantment.DAMAGE_ALL, 5, "Baton", Enchantment.KNOCKBACK, 10);
		verify(bob).teleport(copPoint);
		// The second click is refused and must not add a duplicate name.
		click(bob, "Cop.");
		assertTold(bob, ChatColor.RED + "What you thinking? You're already a cop!");
		assertEquals(Arrays.asList("Bob"), cops());
	}

	@Test
	public void prisonerSignMakesAPrisonerButAsksACop(){
		Player bob = player("Bob");
		click(bob, "Prisoner.");
		assertPrisoner(bob);
		assertInCell(bob);
		Player carl = cop("Carl");
		// A cop is only asked to confirm; inventory and cop list stay unchanged.
		click(carl, "Prisoner.");
		verify(carl).sendMessage(startsWith(TAG + ChatColor.GREEN + "Are you sure you want to become a prisoner?"));
		verifyNoInteractions(carl.getInventory());
		assertEquals(Arrays.asList("Carl"), cops());
	}

	@Test
	public void killerTakesDeadCopsPlace(){
		Player carl = cop("Carl");
		// With no killer the dead cop keeps the role.
		killed(carl, null);
		assertEquals(Arrays.asList("Carl"), cops());
		Player bob = player("Bob");
		PlayerDeathEvent e = killed(carl, bob);
		assertEquals(Arrays.asList("Bob"), cops());
		assertCop(bob);
		// Items arrive baton first here, the reverse of addcop and the cop sign.
		assertItems(bob, "Baton", Enchantment.KNOCKBACK, 10, "Cop Sword", Enchantment.DAMAGE_ALL, 5);
		assertEquals(TAG + ChatColor.GREEN + "Carl just died! He is no longer a cop and Bob took his/her place!", e.getDeathMessage());
		// Both names listed and Bob kills Carl again: Carl is removed and Bob is not added twice.
		config.set("cops", new ArrayList<String>(Arrays.asList("Bob", "Carl")));
		killed(carl, bob);
		assertEquals(Arrays.asList("Bob"), cops());
	}

	@Test
	public void deadPrisonerDropsOneGoldIngot(){
		Player bob = player("Bob");
		Location at = new Location(world, 1, 2, 3);
		when(bob.getLocation()).thenReturn(at);
		click(bob, "Prisoner.");
		PlayerDeathEvent e = killed(bob, cop("Carl"));
		assertTrue(e.getDrops().isEmpty());
		// The death location's world gets the ingot while the event's drops are emptied.
		verify(world).dropItem(at, new ItemStack(Material.GOLD_INGOT, 1));
		assertEquals(TAG + ChatColor.GREEN + "Bob just died! His/her killer was Carl", e.getDeathMessage());
		e = killed(bob, null);
		assertTrue(e.getDrops().isEmpty());
		// A death without a killer still drops an ingot, cumulatively two, but leaves the message
		// as "died".
		verify(world, times(2)).dropItem(at, new ItemStack(Material.GOLD_INGOT, 1));
		assertEquals("died", e.getDeathMessage());
	}

	@Test
	public void respawnSendsCopsToTheirPointAndOthersToACell(){
		// Starts with a null respawn location; the listener must fill it in, copPoint for a cop
		// and one of the cells for anyone else.
		PlayerRespawnEvent e = new PlayerRespawnEvent(cop("Carl"), null, false);
		manager.callEvent(e);
		assertEquals(copPoint, e.getRespawnLocation());
		Player bob = player("Bob");
		e = new PlayerRespawnEvent(bob, null, false);
		manager.callEvent(e);
		assertPrisoner(bob);
		assertTrue(cells.contains(e.getRespawnLocation()));
	}
}
