/*
 * Runs a cops-and-prisoners game on a Bukkit server. The /prison command stores spawn points and
 * changes roles, signs let players join a side, and death and respawn events move players between
 * sides. Cop membership is kept by player name in the config list "cops" and saved to disk, while
 * prisoners live only in the in-memory prisoner list. The cell spawns prisoner1 to prisoner5 and
 * the cop spawn are set by the setcell and setcop subcommands and read back whenever a player is
 * sent to a side, so they should be set before anyone joins. Each role change hands out the same
 * fixed kit: a cleared inventory, armour and a named enchanted sword, plus a knockback stick for
 * cops.
 */
package me.velreren.prison;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	
	/**
	 * Holds the Player objects of everyone currently playing as a prisoner. It is never written to
	 * the config, so it starts empty after each enable, while cop membership survives in the
	 * config.
	 */
	public ArrayList<Player> prisoner = new ArrayList<Player>();
	@Override
	public void onEnable() {

		// Registers this same object as the listener, which is how the @EventHandler methods below
		// get called.
		getServer().getPluginManager().registerEvents(this, this);

		// Merges default values into the loaded config and saves it, so the file exists before the
		// command and event handlers begin reading and writing keys.
		getConfig().options().copyDefaults(true);
		saveConfig();

		// An IOException from Metrics is swallowed, so the plugin still enables and the game works
		// without it.
		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {
			// Failed to submit the stats :-(
		}


	}

	// Fired when plugin is disabled
	@Override
	public void onDisable() {
		
	}

	/**
	 * Handles every /prison subcommand, and every path returns true, so the server never shows a
	 * usage message, even for an unknown subcommand. Only players get past the first check,
	 * because each subcommand reads the sender's location, inventory or name.
	 */
	@Override
	public  boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(!(sender instanceof Player)){
			sender.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.RED + "Only players can do this!");
			return true;
		}
		Player p = (Player) sender;


		if(label.equalsIgnoreCase("prison")){ // Master Command everyone can use
			// With no arguments, only the help list is shown and nothing changes.
			if(args.length == 0){ // Nothing is in the command
				p.sendMessage(ChatColor.GRAY + "---------[" + ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY +"]--------");
				p.sendMessage(ChatColor.GREEN + "setcell1 - Sets cell #1");
				p.sendMessage(ChatColor.GREEN + "setcell2 - Sets cell #2");
				p.sendMessage(ChatColor.GREEN + "setcell3 - Sets cell #3");
				p.sendMessage(ChatColor.GREEN + "setcell4 - Sets cell #4");
				p.sendMessage(ChatColor.GREEN + "setcell5 - Sets cell #5");
				p.sendMessage(ChatColor.GREEN + "setcop - Sets start for cop(s)");
				p.sendMessage(ChatColor.GREEN + "leave - Leaves Game");
				p.sendMessage(ChatColor.GREEN + "addcop -  "+ ChatColor.RED + "OP's Only Command! " + ChatColor.GREEN +" Adds desired cop to the game.");

			} else {
				// The subcommands are separate if checks rather than an else chain, but each
				// compares against a different word, so at most one of them runs per call.
				if(args[0].equalsIgnoreCase("setcell1")){ // First arg, if it is... do everything inside
					p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "Startpoint Set.");
					// Coordinates are floored to whole blocks, so a player standing at x = 12.7
					// stores 12. The world is not stored, and later teleports use whatever world
					// the moving player is in.
					Location loc = p.getLocation();
					int X = loc.getBlockX();
					int Y = loc.getBlockY();
					int Z = loc.getBlockZ();
					getConfig().set("prisoner1.x", X);
					getConfig().set("prisoner1.y", Y);
					getConfig().set("prisoner1.z", Z);
					saveConfig();
				}
				// Same as setcell1 but for the key prisoner2. Each of the five cell subcommands
				// overwrites only its own three keys.
				if(args[0].equalsIgnoreCase("setcell2")){ // First arg, if it is... do everything inside
					p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "Startpoint Set.");
					Location loc = p.getLocation();
					int X = loc.getBlockX();
					int Y = loc.getBlockY();
					int Z = loc.getBlockZ();
					getConfig().set("prisoner2.x", X);
					getConfig().set("prisoner2.y", Y);
					getConfig().set("prisoner2.z", Z);
					saveConfig();
				}
				if(args[0].equalsIgnoreCase("setcell3")){ // First arg, if it is... do everything inside
					p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "Startpoint Set.");
					Location loc = p.getLocation();
					int X = loc.getBlockX();
					int Y = loc.getBlockY();
					int Z = loc.getBlockZ();
					getConfig().set("prisoner3.x", X);
					getConfig().set("prisoner3.y", Y);
					getConfig().set("prisoner3.z", Z);
					saveConfig();
				}
				if(args[0].equalsIgnoreCase("setcell4")){ // First arg, if it is... do everything inside
					p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "Startpoint Set.");
					Location loc = p.getLocation();
					int X = loc.getBlockX();
					int Y = loc.getBlockY();
					int Z = loc.getBlockZ();
					getConfig().set("prisoner4.x", X);
					getConfig().set("prisoner4.y", Y);
					getConfig().set("prisoner4.z", Z);
					saveConfig();
				}
				if(args[0].equalsIgnoreCase("setcell5")){ // First arg, if it is... do everything inside
					p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "Startpoint Set.");
					Location loc = p.getLocation();
					int X = loc.getBlockX();
					int Y = loc.getBlockY();
					int Z = loc.getBlockZ();
					getConfig().set("prisoner5.x", X);
					getConfig().set("prisoner5.y", Y);
					getConfig().set("prisoner5.z", Z);
					saveConfig();
				}
				// The cop spawn stored here is read by addcop, by the cop sign and by cop
				// respawns.
				if(args[0].equalsIgnoreCase("setcop")){ // First arg, if it is... do everything inside
					p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "Startpoint Set.");
					Location loc = p.getLocation();
					int X = loc.getBlockX();
					int Y = loc.getBlockY();
					int Z = loc.getBlockZ();
					getConfig().set("cop.x", X);
					getConfig().set("cop.y", Y);
					getConfig().set("cop.z", Z);
					saveConfig();
				}
				// Leaving drops both roles, saving the cop removal first, and then kicks the
				// player. Rejoining starts with no role until they use a sign again.
				if(args[0].equalsIgnoreCase("leave")){
					getConfig().getList("cops").remove(sender.getName());
					saveConfig();
					prisoner.remove(p);

					p.kickPlayer(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "You Left The Game. Join to Play Again!");
				}
				// Only an OP can add a cop, and only when a second argument names a player who is
				// online right now. A missing or empty name does nothing and sends no message.
				if(args[0].equalsIgnoreCase("addcop")){
					if(args.length > 1 && !args[1].isEmpty()){
						if(!p.isOp()){
							p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.DARK_RED + "You must be OP to do this!");
						} else {
							Player targetPlayer = p.getServer().getPlayer(args[1]);
							if(targetPlayer == null){
								p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.RED + args[1] + " is not online!");
								return true;
							}
							// A target already in the cops list gets the "already a cop" reply
							// instead, so this path never adds a name twice.
							if(!getConfig().getList("cops").contains(targetPlayer.getName()) && getConfig().contains("cops")){
								p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN  + p.getServer().getPlayer(args[1]).getName() + " is now a cop.");

								// The cop spawn is built in the command sender's world, not the
								// target's.
								Location loc = new Location(p.getWorld(), getConfig().getDouble("cop.x"), getConfig().getDouble("cop.y"), getConfig().getDouble("cop.z"));
								
								// The list is re-read, extended with the target's name, written
								// back under "cops" and saved, all before any in-game change is
								// made to the target.
								ArrayList<String> list = (ArrayList<String>) getConfig().getStringList("cops");
								list.add(targetPlayer.getName());
								getConfig().set("cops", list);
								
								saveConfig();

								targetPlayer.teleport(loc);
								targetPlayer.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN  + "You are now a Cop, thanks to " + p.getName() + ". Keep the prisoners in line! Don't get killed...");
								
								// Removing the target from the prisoner list means the death
								// handler's prisoner branch no longer applies to them.
								if(prisoner.contains(targetPlayer)){
									prisoner.remove(targetPlayer);
								}
								targetPlayer.setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.DARK_PURPLE +"Cop" + ChatColor.DARK_GRAY + "] "+ 
								ChatColor.RESET + ChatColor.BOLD + targetPlayer.getName() + ChatColor.GREEN);

								// The inventory is cleared first, so the old kit is discarded
								// rather than mixed with the cop kit.
								targetPlayer.getInventory().clear();
								targetPlayer.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
								targetPlayer.getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
								targetPlayer.getInventory().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
								targetPlayer.getInventory().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
								ItemStack i = new ItemStack(Material.DIAMOND_SWORD); // Adds sword for cop
								ItemMeta im = i.getItemMeta();
								im.setDisplayName(""
								+ ChatColor.BLUE + ChatColor.BOLD + "Cop Sword");
								i.setItemMeta(im);
								// Sharpness 5 is within the normal limit for a sword, so the
								// checked addEnchantment accepts it.
								i.addEnchantment(Enchantment.DAMAGE_ALL, 5);
								targetPlayer.getInventory().addItem(i);
								ItemStack baton = new ItemStack(Material.STICK); // Adds baton for cop
								ItemMeta im1 = baton.getItemMeta();
								im1.setDisplayName(""
								+ ChatColor.RED + ChatColor.ITALIC + ChatColor.BOLD + "Baton");
								baton.setItemMeta(im1);
								// Knockback 10 on a stick is beyond what addEnchantment permits,
								// so addUnsafeEnchantment is used to skip the level and item
								// checks.
								baton.addUnsafeEnchantment(Enchantment.KNOCKBACK, 10);
								targetPlayer.getInventory().addItem(baton);

							}else{
								p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.RED + p.getServer().getPlayer(args[1]).getName() + " is already a cop!");
							}

						}
					}
				}
				// Confirms the switch offered by the prisoner sign. Only a player listed as a cop
				// is turned into a prisoner; anyone else gets no reply.
				if(args[0].equalsIgnoreCase("yes")){ //prisoner transform
					if(getConfig().getList("cops").contains(sender.getName())){
						getConfig().getList("cops").remove(sender.getName());
						saveConfig();
						prisoner.add(p);
						p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "You are now a Prisoner. Bad Choice?");
						p.setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.GRAY +"Prisoner" + ChatColor.DARK_GRAY + "] "+ ChatColor.RESET + p.getName());
						p.getInventory().clear();
						p.getInventory().setHelmet(new ItemStack(Material.CHAINMAIL_HELMET));
						p.getInventory().setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
						p.getInventory().setLeggings(new ItemStack(Material.CHAINMAIL_LEGGINGS));
						p.getInventory().setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));
						ItemStack i = new ItemStack(Material.IRON_SWORD); // Adds sword
						ItemMeta im = i.getItemMeta();
						im.setDisplayName(ChatColor.GREEN + "Prisoner Sword");
						i.setItemMeta(im);
						i.addEnchantment(Enchantment.DAMAGE_ALL, 2);
						p.getInventory().addItem(i);
						Random random = new Random();
						// The loop runs exactly once, because counter goes from 1 to 1, so one
						// cell is picked per call.
						for(int counter = 1; counter <= 1; counter++)
						{
						   // nextInt(5) gives 0 to 4, so random_spawn is 1 to 5 and each cell is
						   // equally likely. For example, nextInt returning 2 gives 3 and sends
						   // the player to the prisoner3 coordinates.
						   int random_spawn = 1 + random.nextInt(5);
						   if(random_spawn == 1) {
							Location loc = new Location(p.getPlayer().getWorld(), getConfig().getDouble("prisoner1.x"), getConfig().getDouble("prisoner1.y"), getConfig().getDouble("prisoner1.z"));
							   p.getPlayer().teleport(loc);
						   }
						   if(random_spawn == 2) {
							   Location loc = new Location(p.getPlayer().getWorld(), getConfig().getDouble("prisoner2.x"), getConfig().getDouble("prisoner2.y"), getConfig().getDouble("prisoner2.z"));
							   p.getPlayer().teleport(loc);
						   }
						   if(random_spawn == 3) {
							   Location loc = new Location(p.getPlayer().getWorld(), getConfig().getDouble("prisoner3.x"), getConfig().getDouble("prisoner3.y"), getConfig().getDouble("prisoner3.z"));
							   p.getPlayer().teleport(loc);
						   }
						   if(random_spawn == 4) {
							   Location loc = new Location(p.getPlayer().getWorld(), getConfig().getDouble("prisoner4.x"), getConfig().getDouble("prisoner4.y"), getConfig().getDouble("prisoner4.z"));
							   p.getPlayer().teleport(loc);
						   }
						   if(random_spawn == 5) {
							   Location loc = new Location(p.getPlayer().getWorld(), getConfig().getDouble("prisoner5.x"), getConfig().getDouble("prisoner5.y"), getConfig().getDouble("prisoner5.z"));
							   p.getPlayer().teleport(loc);
						   }
						}

					    return true;
					}
				}
			}
			
		}

		return true;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e){

		
	}
	
	/**
	 * Turns a freshly written sign whose first line is [Cop] or [Prisoner], in any letter case,
	 * into a join sign. onPlayerInteract only checks whether line index 3 contains Cop or
	 * Prisoner, so the "Cop." and "Prisoner." last lines set here are what make the sign work.
	 */
	@EventHandler
	  public void onSignCreate(SignChangeEvent sign){
	    Player player = sign.getPlayer();
	    
	    if (sign.getLine(0).equalsIgnoreCase("[Cop]")){
		      player.sendMessage(ChatColor.GREEN + "Sign Made");
		      sign.setLine(0, ChatColor.DARK_GRAY + "[Prison]");
	          sign.setLine(1, ChatColor.AQUA + "Click here to:");
	          sign.setLine(2, ChatColor.AQUA + "Become a");
	          sign.setLine(3, ChatColor.AQUA + "Cop.");
	    }
	    if (sign.getLine(0).equalsIgnoreCase("[Prisoner]")){
		      player.sendMessage(ChatColor.GREEN + "Sign Made");
		      sign.setLine(0, ChatColor.DARK_GRAY + "[Prison]");
	          sign.setLine(1, ChatColor.AQUA + "Click here to:");
	          sign.setLine(2, ChatColor.AQUA + "Join as a");
	          sign.setLine(3, ChatColor.AQUA + "Prisoner.");
	    }
	  }
	
	/**
	 * Right-clicking a sign whose fourth line contains "Cop" joins the cop side, and one
	 * containing "Prisoner" joins the prisoner side. All other clicks are ignored.
	 */
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent sc){
		Player p = sc.getPlayer();
	    // Leaving on anything but a block right-click means getClickedBlock below always has a
	    // block to return, since air clicks have none.
	    if (sc.getAction() != Action.RIGHT_CLICK_BLOCK) {
	      return;
	    }
	    if ((sc.getClickedBlock().getState() instanceof Sign))
	    {
	      Sign s = (Sign)sc.getClickedBlock().getState();
	      if (s.getLine(3).contains("Cop")) //Cop Sign - Line 4 = replace line for updating // Check line before sign
	      {
			// When the "cops" key does not exist yet, this click only creates it with a single
			// empty-string entry and does not make the player a cop, so a second click takes the
			// join path below. The entry stays in memory until the next saveConfig call writes it.
			if(!getConfig().contains("cops")){
				ArrayList<String> list = (ArrayList<String>) getConfig().getStringList("cops");
				list.add("");
				getConfig().set("cops", list);
			}else{
				if(getConfig().getList("cops").contains(p.getName())){
					p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.RED + "What you thinking? You're already a cop!");
				}
				else{
					// Joining as a cop follows the same order as addcop: add and save the name,
					// teleport to the cop spawn, leave the prisoner list, then rename and
					// re-equip.
					Location loc = new Location(p.getWorld(), getConfig().getDouble("cop.x"), getConfig().getDouble("cop.y"), getConfig().getDouble("cop.z"));
					ArrayList<String> list = (ArrayList<String>) getConfig().getStringList("cops");
					list.add(p.getName());
					getConfig().set("cops", list);
					saveConfig();
					p.teleport(loc);
					   if(prisoner.contains(p)){
						   prisoner.remove(p);
					   }
					 p.setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.DARK_PURPLE +"Cop" + ChatColor.DARK_GRAY + "] "+ 
					 ChatColor.RESET + ChatColor.BOLD + p.getName() + ChatColor.GREEN);
					 p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "You are now a Cop. Keep the prisoners in line! Don't get killed...");
					   p.getInventory().clear();
					   p.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
					   p.getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
					   p.getInventory().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
					   p.getInventory().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
					   ItemStack i = new ItemStack(Material.DIAMOND_SWORD); // Adds sword
					   ItemMeta im = i.getItemMeta();
					   im.setDisplayName(""
					   + ChatColor.BLUE + ChatColor.BOLD + "Cop Sword");
					   i.setItemMeta(im);
					   i.addEnchantment(Enchantment.DAMAGE_ALL, 5);
					   p.getInventory().addItem(i);
					   ItemStack baton = new ItemStack(Material.STICK); // Adds baton for cop
					   ItemMeta im1 = baton.getItemMeta();
					   im1.setDisplayName(""
					   + ChatColor.RED + ChatColor.ITALIC + ChatColor.BOLD + "Baton");
					   baton.setItemMeta(im1);
					   baton.addUnsafeEnchantment(Enchantment.KNOCKBACK, 10);
					   p.getInventory().addItem(baton);
				}
			}
	      }
	      // A player already in the prisoner list is ignored, so clicking again does not re-roll
	      // the cell or reset the kit.
	      if (s.getLine(3).contains("Prisoner") && !prisoner.contains(p)) { //Prison Sign - Line 4 = replace line for updating
	    	   // Anyone who is not a cop joins directly, including everyone while no "cops" key
	    	   // exists, because the short-circuit skips the list lookup. A cop is only told to
	    	   // confirm with /prison yes.
	    	   if(!getConfig().contains("cops") || !getConfig().getList("cops").contains(p.getName())){
					prisoner.add(p);
				   p.setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.GRAY +"Prisoner" + ChatColor.DARK_GRAY + "] "+ ChatColor.RESET + p.getName());
				   p.getInventory().clear();
				   p.getInventory().setHelmet(new ItemStack(Material.CHAINMAIL_HELMET));
				   p.getInventory().setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
				   p.getInventory().setLeggings(new ItemStack(Material.CHAINMAIL_LEGGINGS));
				   p.getInventory().setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));
				   ItemStack i = new ItemStack(Material.IRON_SWORD); // Adds sword
				   ItemMeta im = i.getItemMeta();
				   im.setDisplayName(ChatColor.GREEN + "Prisoner Sword");
				   i.setItemMeta(im);
				   i.addEnchantment(Enchantment.DAMAGE_ALL, 2);
				   p.getInventory().addItem(i);
				   p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "You are now a Prisoner. Kill a cop and become great!");

					Random random = new Random();
					// As in the yes subcommand, one of the five cells is chosen with equal chance;
					// a roll of 5 uses the prisoner5 coordinates.
					for(int counter = 1; counter <= 1; counter++)
					{
					   int random_spawn = 1 + random.nextInt(5);
					   if(random_spawn == 1) {
						Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner1.x"), getConfig().getDouble("prisoner1.y"), getConfig().getDouble("prisoner1.z"));
						   p.teleport(loc);
					   }
					   if(random_spawn == 2) {
						   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner2.x"), getConfig().getDouble("prisoner2.y"), getConfig().getDouble("prisoner2.z"));
						   p.teleport(loc);
					   }
					   if(random_spawn == 3) {
						   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner3.x"), getConfig().getDouble("prisoner3.y"), getConfig().getDouble("prisoner3.z"));
						   p.teleport(loc);
					   }
					   if(random_spawn == 4) {
						   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner4.x"), getConfig().getDouble("prisoner4.y"), getConfig().getDouble("prisoner4.z"));
						   p.teleport(loc);
					   }
					   if(random_spawn == 5) {
						   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner5.x"), getConfig().getDouble("prisoner5.y"), getConfig().getDouble("prisoner5.z"));
						   p.teleport(loc);
					   }
					}

					    // Returning here skips the cop confirmation branch below.
					    return;
	    	   }
	    	   else{
	    		   if(getConfig().getList("cops").contains(p.getName())){
	    			   p.sendMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + "Are you sure you want to become a prisoner? Type " + ChatColor.DARK_GREEN + "/prison yes " + ChatColor.GREEN + "to become a prisoner.");
	    		   }
	    	   }
	        }
	     }
	}
	
	/**
	 * Gives the cop role to whoever kills a cop in combat, and makes a killed prisoner drop one
	 * gold ingot instead of their items. Deaths whose last damage cause is anything other than
	 * ENTITY_ATTACK change nothing.
	 */
	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent e){
		Entity ent = e.getEntity(); // Player who died
		EntityDamageEvent ede = ent.getLastDamageCause(); // Damage Cause
		EntityDamageEvent.DamageCause dc = ede.getCause(); // Type of damage
		if(dc == EntityDamageEvent.DamageCause.ENTITY_ATTACK) // If Death was an attack
		{
			// A player killer is required, so a cop killed by a mob, where getKiller gives null,
			// keeps the role.
			if(getConfig().getList("cops").contains(e.getEntity().getName()) && e.getEntity().getKiller() != null)
			{
				getConfig().getList("cops").remove(e.getEntity().getName());
				// The dead cop joins the prisoner list and the killer leaves it. The dead player
				// gets no kit here; onPlayerRespawn equips them when they come back.
				prisoner.add(e.getEntity());
				prisoner.remove(e.getEntity().getKiller());
				
				ArrayList<String> list = (ArrayList<String>) getConfig().getStringList("cops");
				// The killer's name is added only if it is missing, so an already listed killer is
				// not duplicated.
				if(!list.contains(e.getEntity().getKiller().getName())){
					list.add(e.getEntity().getKiller().getName());
				}
				getConfig().set("cops", list);
				saveConfig();

				// The killer is re-equipped where they stand, with no teleport to the cop spawn.
				e.setDeathMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + e.getEntity().getName() + " just died! He is no longer a cop and " + e.getEntity().getKiller().getName() + " took his/her place!" );
				e.getEntity().getKiller().setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.DARK_PURPLE +"Cop" + ChatColor.DARK_GRAY + "] "+ ChatColor.RESET + ChatColor.BOLD + e.getEntity().getKiller().getName() + ChatColor.GREEN);
				prisoner.remove(e.getEntity().getKiller());
				
				// Clearing before handing out the kit discards the killer's prisoner items.
				e.getEntity().getKiller().getInventory().clear();
				e.getEntity().getKiller().getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
				e.getEntity().getKiller().getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
				e.getEntity().getKiller().getInventory().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
				e.getEntity().getKiller().getInventory().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
				ItemStack i = new ItemStack(Material.DIAMOND_SWORD); // Adds sword
				ItemMeta im = i.getItemMeta();
				im.setDisplayName(""
				+ ChatColor.BLUE + ChatColor.BOLD + "Cop Sword");
				i.setItemMeta(im);
				i.addEnchantment(Enchantment.DAMAGE_ALL, 5);
				ItemStack baton = new ItemStack(Material.STICK); // Adds baton for cop
				ItemMeta im1 = baton.getItemMeta();
				im1.setDisplayName(""
				+ ChatColor.RED + ChatColor.ITALIC + ChatColor.BOLD + "Baton");
				baton.setItemMeta(im1);
				baton.addUnsafeEnchantment(Enchantment.KNOCKBACK, 10);
				e.getEntity().getKiller().getInventory().addItem(baton);
				e.getEntity().getKiller().getInventory().addItem(i);
			}
			else if(prisoner.contains(e.getEntity())){
				if(e.getEntity().getKiller() != null){
					e.setDeathMessage(ChatColor.GRAY + "["+ ChatColor.DARK_GRAY + "Prison" + ChatColor.GRAY + "] " + ChatColor.GREEN + e.getEntity().getName() + " just died! His/her killer was " + e.getEntity().getKiller().getName());
				}
				// Clearing the drops removes everything the prisoner carried, leaving one gold
				// ingot at the death spot as the only loot.
				e.getDrops().clear();
				e.getEntity().getWorld().dropItem(e.getEntity().getLocation(), new ItemStack(Material.GOLD_INGOT, 1));
			}
		}
	}
	
	/**
	 * Decides where a player comes back after death, based on their role. Names in the cops list
	 * respawn at the cop spawn with no new kit, and everyone else is made a prisoner with a
	 * prisoner kit at one of the five cells.
	 */
	@EventHandler
	public void onPlayerRespawn(PlayerRespawnEvent e){
		Player p = e.getPlayer();
		if(getConfig().contains("cops")){
			if(getConfig().getList("cops").contains(p.getName())){
				Location loc = new Location(e.getPlayer().getWorld(), getConfig().getDouble("cop.x"), getConfig().getDouble("cop.y"), getConfig().getDouble("cop.z"));
				e.setRespawnLocation(loc);
			}
		}
		// This test is the exact opposite of the one above, so exactly one of the two branches
		// sets the respawn location.
		if(!getConfig().contains("cops") || !getConfig().getList("cops").contains(p.getName())){
			p.setDisplayName(ChatColor.DARK_GRAY + "[" + ChatColor.GRAY +"Prisoner" + ChatColor.DARK_GRAY + "] "+ ChatColor.RESET + p.getName());
			// Anyone who is not a cop lands in the prisoner list here, including a cop who was
			// just killed.
			prisoner.add(e.getPlayer());
			Random random = new Random(); // Random Spawn
			// The inventory is not cleared first: the armour slots are overwritten and the sword
			// is added to whatever is left.
			p.getInventory().setHelmet(new ItemStack(Material.CHAINMAIL_HELMET));
			p.getInventory().setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
			p.getInventory().setLeggings(new ItemStack(Material.CHAINMAIL_LEGGINGS));
			p.getInventory().setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));
			ItemStack i = new ItemStack(Material.IRON_SWORD); // Adds sword
			ItemMeta im = i.getItemMeta();
			im.setDisplayName(ChatColor.GREEN + "Prisoner Sword");
			i.setItemMeta(im);
			i.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 2);
			p.getInventory().addItem(i);
			for(int counter = 1; counter <= 1; counter++)
			{
			   // The event decides where the player appears, so the chosen cell is given as the
			   // respawn location rather than by a teleport. For example, a roll of 1 places them
			   // at the prisoner1 coordinates.
			   int random_spawn = 1 + random.nextInt(5);
			   if(random_spawn == 1) {
				Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner1.x"), getConfig().getDouble("prisoner1.y"), getConfig().getDouble("prisoner1.z"));
				   e.setRespawnLocation(loc);
			   }
			   if(random_spawn == 2) {
				   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner2.x"), getConfig().getDouble("prisoner2.y"), getConfig().getDouble("prisoner2.z"));
				   e.setRespawnLocation(loc);
			   }
			   if(random_spawn == 3) {
				   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner3.x"), getConfig().getDouble("prisoner3.y"), getConfig().getDouble("prisoner3.z"));
				   e.setRespawnLocation(loc);
			   }
			   if(random_spawn == 4) {
				   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner4.x"), getConfig().getDouble("prisoner4.y"), getConfig().getDouble("prisoner4.z"));
				   e.setRespawnLocation(loc);
			   }
			   if(random_spawn == 5) {
				   Location loc = new Location(p.getWorld(), getConfig().getDouble("prisoner5.x"), getConfig().getDouble("prisoner5.y"), getConfig().getDouble("prisoner5.z"));
				   e.setRespawnLocation(loc);
			   }
			 }
		    return;
		}
	}

}
