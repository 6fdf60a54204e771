/*
 * Models one actor on the map, whether animated or a static object with null animations, and keeps
 * its grid tile, screen position, attributes and action flags in packed arrays indexed by number:
 * state bytes, stats shorts and health ints. A unit is built by the constructor, sized by allocate
 * and placed by setup; animated units are then filled from the definition tables by setPose. Each
 * frame updateAction steps the animation, counts down timers and runs the logic of the current
 * action type, which setAction chooses along with its animation; hit frames call attackTargets,
 * which rolls damage and status effects against game.sortedObjects. The draw methods render the
 * sprite, bars, hit effects and damage numbers, and writeState and readState save and restore the
 * same fields in the same order.
 */
package app.inventory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A state array longer than 14 entries is the test used throughout for a big unit. Small units
 * only have stats[3] and state[14], so any path that touches health, timers, skills or
 * damageNumbers needs a big unit.
 */
public class Unit {

	/**
	 * Index 0 is current health and 1 the maximum. Index 2 holds the damage of the most recent
	 * hit, which attackTargets writes before it subtracts it.
	 */
	protected int health[];
	// Screen position in [0] and [1], attributes after that.
	protected short stats[];
	/**
	 * Known slots: 0 and 1 the current tile, 2 and 3 the tile given to setup, 6 the frame within
	 * the animation, 7 the animation index (negative means hidden), 8 a script id, 9 the
	 * direction, 10 the action type, 11 the frame argument passed to setAction, 22 the step size
	 * and 75 the frame period multiplier.
	 */
	protected byte state[];
	/**
	 * Read and cleared on game.player by attack type 79, so at most one drain heal happens until
	 * something sets it again.
	 */
	protected boolean drainReady=false;
	/**
	 * Counts how many times action 74 has restarted itself; the action repeats while this is below
	 * 2.
	 */
	private byte repeatCount=0;
	protected byte mode=0;
	/**
	 * Set to 3 by some attacks and cleared when the hit action 8 finishes.
	 */
	protected byte hitReaction=0;
	private boolean knockedBack=false;
	private boolean actionLocked=false;
	protected boolean busy=false;
	/**
	 * Counts update calls while the unit is animated. It wraps at 126 and resets to 0 whenever the
	 * frame steps, so tick%period tells when the next step is due.
	 */
	protected byte tick;
	protected GameWorld game;
	private ScriptEvent commander;
	private SkillManager spawner;
	protected boolean inView;
	protected short animations[][];
	protected short overlay[];
	/**
	 * Bits 4 to 9 hold the unit type read by getType and by many checks. The low four bits are the
	 * frame period, used only for type 50 units.
	 */
	protected int flags;
	protected byte skills[][];
	protected byte animationTable[][][];
	protected byte attacks[][];
	protected short textId;
	protected Vector actionQueue;
	/**
	 * Each entry is an int[3] of damage, ticks left and damage scale. updateAction counts the
	 * ticks down and removes the entry at zero, and drawBadge draws it.
	 */
	protected Vector damageNumbers;
	/**
	 * Queue of short[2] tile waypoints, consumed from the front by the move action.
	 */
	protected Vector path;
	protected byte speed;
	/**
	 * Four shorts per box (minX, minY, maxX, maxY) as offsets from stats[0] and stats[1];
	 * loadAnimation clears them and rebuilds them for each frame.
	 */
	protected short hitBoxes[];
	/**
	 * minX, minY, maxX and maxY offsets from the unit's position, filled by loadAnimation type 2
	 * and used by intersects.
	 */
	protected byte bounds[];
	protected short height;
	protected short width;
	/**
	 * Fourteen slots: 0 to 7 receive equipment and set bonuses in setPose, and 8 to 13 are status
	 * counters decremented every second counter tick. Slots 9, 11 and 13 also draw overlay icons.
	 */
	protected short timers[];
	protected byte baseCrit;
	protected boolean finished;
	protected boolean selected;
	protected boolean ready;
	protected int spriteIndex;
	private boolean isBig;
	protected byte effectId=0;
	private byte effectFrame=0;
	/**
	 * Checked on game.player by attackTargets: while it is above zero, attacks from units whose
	 * type is not 1 skip every target.
	 */
	protected short immunity=0;
	/**
	 * Set to 200, 300 or 400 after certain actions and decremented every second counter tick until
	 * it reaches 0.
	 */
	protected short cooldown=0;
	private short slowTimer=0;
	private short poisonTimer=0;
	/**
	 * Counts projectiles spawned by actions 38 and 40; at 6 the action ends and the count resets.
	 */
	private short summonCount=0;
	/**
	 * Ticks left to show the health bar or boss info after a hit; attackTargets sets it from
	 * game.player's bar tick values.
	 */
	protected short hitTimer=0;
	protected boolean showInfo=false;
	protected boolean locked=false;
	/**
	 * Hit stop: attack type 3 from a type 1 unit sets locked with waitTicks 0 on both units.
	 * locked stops the frame from advancing and blocks further strikes in action 3. Each frame
	 * step decrements waitTicks; once it goes below zero it is reset to 0 and locked is cleared
	 * before the advance check, so with waitTicks 0 the lock ends at the next step.
	 */
	protected int waitTicks=0;
	/**
	 * While true, the move action uses baseFrame-based animations, and reaching the end of the
	 * path switches to action 12.
	 */
	protected boolean returning=false;
	/**
	 * Heal percentages, indexed by game.player's skill 6 level minus one in action 80.
	 */
	private int healPercents[]={5,10,15,20,25};
	/**
	 * Flag per buff, 1 while active; buffTimers counts each one down every second counter tick and
	 * clears the flag at zero. Buff 0 raises damage dealt, and game.player's buff 1 blocks attacks
	 * from non-type-1 units.
	 */
	protected int buffActive[]={0,0,0};
	private int buffValues[]={50,50,50};
	private int buffTimers[]={0,0,0};
	/**
	 * Added to animFrame for actions 11 and 12, and to the facing while returning along a path.
	 */
	private byte baseFrame;
	/**
	 * Chosen by game.randomInt(4) on each normal hit to pick which hit-effect animation drawBadge
	 * plays from set 0.
	 */
	byte hitVariant;
	/**
	 * Shared by all units. It is set when any unit's health runs out through a hit or the status
	 * drain, and cleared when a dying unit finishes action 5.
	 */
	public static boolean gameOver;
	/**
	 * Five rows are allocated, but spreadOffsets fills only the first three tile positions; action
	 * 35 summons at row 0.
	 */
	byte offsets[][];

	static {
		gameOver=false;
	}

	/**
	 * Caches the world's script runner and spawner. state, stats and health are not created here,
	 * so allocate has to run before setup or any method that reads them.
	 */
	public Unit(GameWorld game){
		baseFrame=20;
		hitVariant=0;
		offsets=new byte[5][2];
		this.game=game;
		commander=game.scriptRunner;
		spawner=game.spawner;
		path=new Vector();
		hitBoxes=new short[4];
		bounds=new byte[4];
		speed=1;
	}
	
	/**
	 * Big units get the full set of arrays; small ones get only position stats and 14 state bytes.
	 * state[7] starts at -1, so the unit stays hidden and skipped until setup and setAction give
	 * it an animation.
	 */
	final void allocate(boolean isBig){
		if(isBig){
			health=new int[3];
			skills=new byte[45][8];
			animationTable=new byte[45][][];
			stats=new short[26];
			state=new byte[76];
			actionQueue=new Vector();
			damageNumbers=new Vector();
			timers=new short[14];
		}
		else { 
			stats=new short[3];
			state=new byte[14]; 
		}
		state[7]=-1;
	}
	
	/**
	 * Returns true when attacks and area effects should skip the unit: hidden (animation index
	 * below 0), in action 5 (which ends in die), or, with playerCheck, of type 47 or above.
	 * attackTargets and the area actions act only on units for which this is false.
	 */
	final boolean isActive(boolean playerCheck){
		if(state[7]<0) return true;
		if(state[10]==5) return true;
		if(playerCheck) {
			if(((flags>>4)&63)>=47) return true;
		}
		return false;
	}
	
	/**
	 * Tests the unit's box, placed in the grid space of game.screenToGrid, against clip. Animated
	 * units use bounds and never match while isActive(false) holds. Units without animations get a
	 * square of half a tile plus 2 on each side, so a tileConfig[10] of 32 gives x offsets from
	 * -18 to 18.
	 */
	final boolean intersects(short clip[]){
		int minX=bounds[0],minY=bounds[1],maxX=bounds[2],maxY=bounds[3];
		if(animations==null){
			minX=-((game.tileConfig[10]>>1)+2);
			minY=-((game.tileConfig[11]>>1)+2);
			maxX=(game.tileConfig[10]>>1)+2;
			maxY=(game.tileConfig[11]>>1)+2;
		} else if(isActive(false)) return false;
		short pos[]=game.screenToGrid(stats[0], stats[1], null,false);
		return Utils.intersects(clip, new short[]{(short)(pos[0]+minX),(short)(pos[1]+minY),(short)(pos[0]+maxX),(short)(pos[1]+maxY)});
	}
	
	/**
	 * Stores direction, action type and frame argument, then picks the animation index state[7]
	 * from the action type. Most cases also restart the frame with state[6]=0, while 11, 12, 29,
	 * 90 and 92 keep the current frame. Speed goes back to 1 until loadAnimation reads the frame's
	 * own speed, and types without a case fall to default, which also clears the combo step
	 * state[12].
	 */
	final void setAction(int direction, int animFrame, int actionType, int baseIndex, boolean checkType){
		state[9]=(byte)direction;
		state[10]=(byte)actionType;
		state[11]=(byte)animFrame;
		// Only big units have slot 41, so the length check guards it.
		if(state.length>14) { state[41]=-1; actionLocked=false; }
		speed=1;
		// Units without animations stay hidden whatever the action.
		if(animations==null){ state[7]=-1; return; }
		switch(state[10]){
			case 0:
			case 7: state[12]=0; state[6]=0; state[7]=(byte)animFrame; return;
			// state[10] is 1 here, so the walk animation is animFrame+4; facing 2 gives index 6.
			case 1: state[6]=0; state[7]=(byte)(animFrame+(state[10]<<2)); return;
			case 2: state[6]=0; state[7]=(byte)(animFrame+95); return;
			case 3: 
				state[6]=0;
				// For state[13] of 1, the combo step state[12] selects one of several
				// four-direction groups: animFrame 1 at step 2 gives 1+24+8=33. It also sets
				// game.player.comboInputOpen, which updateAction checks when the attack completes.
				if(state[13]==1){
					game.player.comboInputOpen=true;
					state[7]=(byte)((animFrame+24)+(state[12]<<2));
					return;
				}
				if(state[13]==47){
					state[7]=(byte)(animFrame+8);
					return;
				}
				state[7]=(byte)((animFrame+16)+(state[12]<<2)); 
				return;
			case 5: state[6]=0; if(state[13]==1){ state[7]=(byte)(animFrame+16); return; } state[7]=(byte)(animFrame+20); return;
			case 6: state[6]=0; if(state[13]==1){ state[7]=(byte)(animFrame+59); return; } state[7]=(byte)(animFrame+20); return;
			case 8: state[6]=0; state[7]=(byte)(animFrame+8); return;
			case 9: state[6]=0; state[7]=(byte)(animFrame+12); return;
			case 11: state[7]=(byte)(animFrame+baseFrame); return;
			case 12: state[7]=(byte)(animFrame+baseFrame); return;
			// With state[62] of 1, state[61] is the animation index itself; with 4 it is a base
			// plus the direction. Any other value breaks out and leaves state[7] as it was.
			case 13: 
				state[6]=0; 
				if(state[62]==1){ state[7]=state[61]; return; }
				if(state[62]==4){ state[7]=(byte)(animFrame+state[61]); return; }
				break;
			// Skill stage shifts the base by groups of four: at stage 1, animFrame 2 gives
			// 2+40+4=46.
			case 14: state[6]=0; state[7]=(byte)(animFrame+40+(game.skillStage<<2)); return;
			case 15: state[6]=0; state[7]=(byte)(animFrame+36); return;
			case 16: state[6]=0; state[7]=(byte)(animFrame+40); return;
			case 17: state[6]=0; state[7]=(byte)(animFrame+52+(game.skillStage<<2)); return;
			case 18: state[6]=0; state[7]=(byte)(animFrame+44+(game.skillStage<<2)); return;
			case 19: state[6]=0; state[7]=(byte)(animFrame+44+(game.skillStage<<2)); return;
			case 20: state[6]=0; state[7]=(byte)(animFrame+64+(game.skillStage<<2)); return;
			case 21: state[6]=0; state[7]=(byte)(animFrame+56+(game.skillStage<<2)); return;
			case 22: state[6]=0; state[7]=(byte)(animFrame+56+(game.skillStage<<2)); return;
			// Stages 1 and 2 use one fixed animation each; any other stage leaves state[7]
			// unchanged.
			case 23:
				state[6]=0;
				if(game.skillStage==0){ state[7]=(byte)(animFrame+76); return; }
				if(game.skillStage==1){ state[7]=80; return; }
				if(game.skillStage==2){ state[7]=81; return; }
				break;
			case 24: state[6]=0; state[7]=72; return;
			case 25: state[6]=0; state[7]=(byte)(73+game.skillStage); return;
			// Stage 3 or above falls to 89, the same animation that action 29 uses.
			case 26:
				state[6]=0;
				if(game.skillStage==0){ state[7]=(byte)(animFrame+83); return; }
				if(game.skillStage==1){ state[7]=87; return; }
				if(game.skillStage==2){ state[7]=88; return; }
				state[7]=89;
				return;
			case 27: state[6]=0; state[7]=90; return;
			case 28: state[6]=0; state[7]=91; return;
			case 29: state[7]=89; return;
			case 30: state[6]=0; state[7]=82; return;
			case 31:
			case 32:
			case 33:
			case 34: state[6]=0; state[7]=8; return;
			case 35:
			case 36:
			case 37:
			case 39:
			case 41:
			case 42:
			case 71:
			case 73:
			case 74:
				state[6]=0;
				if(state[62]==1){ state[7]=state[61]; return; }
				if(state[62]==4){ state[7]=(byte)(animFrame+state[61]); return; }
				break;
			case 38: state[6]=0; state[7]=38; return;
			case 40: state[6]=0; state[7]=26; return;
			case 70: state[6]=0; state[7]=90; return;
			case 72: state[6]=0; state[7]=22; return;
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			// Skill actions take their base index from the caller and add animFrame only when
			// checkType is true; 90 and 92 also leave the frame where it is.
			case 89: state[6]=0; state[7]=(byte)(baseIndex+(checkType?animFrame:0)); return;
			case 90: state[7]=(byte)(baseIndex+(checkType?animFrame:0)); return;
			case 91:
			case 93: state[6]=0; state[7]=(byte)(baseIndex+(checkType?animFrame:0)); return;
			case 92: state[7]=(byte)(baseIndex+(checkType?animFrame:0)); return;
			default: state[12]=0; state[6]=0; state[7]=(byte)animFrame; break;
		}
	}
	
	/**
	 * Loads a unit's level, timings, attributes, drops or equipment, attacks and skills from the
	 * definition tables in game.canvas. Unanimated units and type 50 are left untouched. With
	 * levelUp true it instead applies a level gain to the existing unit.
	 */
	final void setPose(int level, int unitId, boolean levelUp){
		if(animations!=null&&((flags>>4)&63)!=50){
			stats[25]=(short)level;
			// The level is stored first, so a level above 60 is clamped and the method returns
			// with no gain. Otherwise maximum health rises by 30 and stats[6] by 10, both are
			// refilled, and game.player gains 3 attribute points.
			if(levelUp){
				if(stats[25]>60){
					stats[25]=60;
					return;
				}
				health[1]+=30;
				stats[6]+=10;
				health[0]=health[1];
				stats[4]=stats[6];
				game.player.attributePoints+=3;
				game.player.bonusCount+=3;
				return;
			}
			// A level of 0 or less takes game.player's level plus game.randomInt(5)-1, clamped to
			// 1 to 60.
			if(stats[25]<=0){
				stats[25]=game.player.stats[25];
				stats[25]+=game.randomInt(5)-1;
				if(stats[25]<=0) stats[25]=1;
				else if(stats[25]>60) stats[25]=60;
			}
			textId=(short)unitId;
			// Slot 75 is the frame period multiplier and 22 the step size. The copies in 31 and 32
			// keep the base values, so status slowdowns in updateAction can halve and restore
			// them.
			state[74]=(byte)Utils.readField(game.canvas.unitDefs, unitId, 11, 0, null, false);
			state[75]=(byte)Utils.readField(game.canvas.unitDefs, unitId, 12, 0, null, false);
			state[31]=state[75];
			state[22]=(byte)Utils.readField(game.canvas.unitDefs, unitId, 13, 0, null, false);
			state[32]=state[22];
			state[30]=0;
			// Units with state[13] of 1 read eight equipment ids into stats[15..22]; bytes that
			// read back negative are shifted by 256 into 0 to 255.
			if(state[13]==1){
				for(int i=0;i<8;i++){
					stats[i+15]=(short)Utils.readField(game.canvas.unitDefs, unitId, i+14, 0, null, false);
					if(stats[i+15]<0) stats[i+15]+=256;
				}
			} else {
				// Other units get four drop entries of three columns each: type into
				// state[50..53], rate into state[15..18] and id into stats[16..19]. Entry i reads
				// columns 14+3i to 16+3i, so the last entry uses 23 to 25.
				state[49]=5;
				state[14]=50;
				stats[15]=(short)Utils.readField(game.canvas.unitDefs, unitId, 3, 0, null, false);
				for(int i=0;i<4;i++){
					byte dropType=(byte)Utils.readField(game.canvas.unitDefs, unitId, 14+i*3, 0, null, false);
					short dropId=(byte)Utils.readField(game.canvas.unitDefs, unitId, 15+i*3, 0, null, false);
					if(dropId<0) dropId+=256;
					byte dropRate=(byte)Utils.readField(game.canvas.unitDefs, unitId, 16+i*3, 0, null, false);
					state[i+50]=dropType;
					state[i+15]=dropRate;
					stats[i+16]=dropId;
				}
			}
			// Splits a four digit number into its decimal digits.
			short digits=(short)Utils.readField(game.canvas.unitDefs, unitId, 1, 0, null, false);
			// For 2613 the digits land as 2, 6, 1 and 3 in state[23..26]. state[23] later steers
			// computeDirection, state[25] picks the bar a hit target shows, and state[26] is
			// checked by isAttackable.
			int divisor=1000;
			for(int i=0;i<4;i++){
				state[i+23]=(byte)(digits/divisor);
				digits-=state[i+23]*divisor;
				divisor/=10;
			}
			// Copy of the second digit; attackTargets changes a value of 1 here to 2 when the unit
			// is hit.
			state[39]=state[24];
			// Column 28 holds '%'-separated groups: group 0 the attack ids and groups 1 to 4
			// per-attack values, each list split on '/'. Each id's attackDefs row supplies 14 more
			// '%'-separated numbers. For "3/7%1/2%..." two 18-byte rows are built, with the listed
			// values in bytes 1 to 4 and the definition's numbers in 0 and 5 to 17.
			String text[]={""};
			Utils.readField(game.canvas.unitDefs, unitId, 28, 0, text, false);
			// An empty field leaves attacks as it was.
			if(!text[0].equals("")){
				String parts[]=Utils.split(text[0], '%');
				String ids[]=Utils.split(parts[0], '/');
				String column1[]=Utils.split(parts[1], '/');
				String column2[]=Utils.split(parts[2], '/');
				String column3[]=Utils.split(parts[3], '/');
				String column4[]=Utils.split(parts[4], '/');
				String entry[]={""};
				attacks=new byte[ids.length][18];
				for(int i=0;i<ids.length;i++){
					Utils.readField(game.canvas.attackDefs, Integer.parseInt(ids[i]), 0, 0, entry, false);
					entry=Utils.split(entry[0], '%');
					attacks[i][0]=(byte)Integer.parseInt(entry[0]);
					attacks[i][1]=(byte)Integer.parseInt(column1[i]);
					attacks[i][2]=(byte)Integer.parseInt(column2[i]);
					attacks[i][3]=(byte)Integer.parseInt(column3[i]);
					attacks[i][4]=(byte)Integer.parseInt(column4[i]);
					attacks[i][5]=(byte)Integer.parseInt(entry[1]);
					attacks[i][6]=(byte)Integer.parseInt(entry[2]);
					attacks[i][7]=(byte)Integer.parseInt(entry[3]);
					attacks[i][8]=(byte)Integer.parseInt(entry[4]);
					attacks[i][9]=(byte)Integer.parseInt(entry[5]);
					attacks[i][10]=(byte)Integer.parseInt(entry[6]);
					attacks[i][11]=(byte)Integer.parseInt(entry[7]);
					attacks[i][12]=(byte)Integer.parseInt(entry[8]);
					attacks[i][13]=(byte)Integer.parseInt(entry[9]);
					attacks[i][14]=(byte)Integer.parseInt(entry[10]);
					attacks[i][15]=(byte)Integer.parseInt(entry[11]);
					attacks[i][16]=(byte)Integer.parseInt(entry[12]);
					attacks[i][17]=(byte)Integer.parseInt(entry[13]);
				}
			}
			text[0]="";
			Utils.readField(game.canvas.unitDefs, unitId, 29, 0, text, false);
			// Column 29 lists skill ids and their levels. Each listed skill gets its level in slot
			// 1, slot 3 from definition column 1, slots 2 and 4 both from column 4, slot 6 from
			// column 5, and slot 0 from the first '/' part of column 11; unlisted skills keep
			// their rows.
			if(!text[0].equals("")){
				String parts[]=Utils.split(text[0], '%');
				String ids[]=Utils.split(parts[0], '/');
				String levels[]=Utils.split(parts[1], '/');
				for(int i=0;i<ids.length;i++){
					byte skillId=(byte)Integer.parseInt(ids[i]);
					skills[skillId][1]=(byte)Integer.parseInt(levels[i]);
					skills[skillId][3]=(byte)Utils.readField(game.canvas.skillDefs, skillId, 1, 0, null, false);
					byte cost=(byte)Utils.readField(game.canvas.skillDefs, skillId, 4, 0, null, false);
					skills[skillId][4]=skills[skillId][2]=cost;
					skills[skillId][6]=(byte)Utils.readField(game.canvas.skillDefs, skillId, 5, 0, null, false);
					String info[]={""};
					Utils.readField(game.canvas.skillDefs, skillId, 11, 0, info, false);
					String infoParts[]=Utils.split(info[0], '/');
					skills[skillId][0]=(byte)Integer.parseInt(infoParts[0]);
				}
			}
			// Column 2 sets maximum health, and columns 3 to 6 set stats[6] to stats[9].
			for(int i=0;i<5;i++){
				if(i==0) health[1]=Utils.readField(game.canvas.unitDefs, unitId, i+2, 0, null, false);
				else stats[i+5]=(short)Utils.readField(game.canvas.unitDefs, unitId, i+2, 0, null, false);
			}
			stats[24]=(short)Utils.readField(game.canvas.unitDefs, unitId, 7, 0, null, false);
			stats[10]=(short)Utils.readField(game.canvas.unitDefs, unitId, 8, 0, null, false);
			stats[12]=(short)Utils.readField(game.canvas.unitDefs, unitId, 10, 0, null, false);
			// For state[13] of 1, game.player's equipment slots are rebuilt from its own eight
			// item ids. Item definition rows are addressed by id minus one, and an id of 0 is
			// skipped by the bonus loop below.
			if(state[13]==1){
				for(int i=0;i<game.player.equipSlots.length;i++){
					game.player.equipSlots[i][0]=game.player.stats[i+15];
					game.player.equipSlots[i][1]=0;
					game.player.equipSlots[i][2]=1;
					game.player.equipSlots[i][3]=(short)Utils.readField(game.canvas.equipDefs, game.player.stats[i+15]-1, 1, 0, null, false);
					game.player.equipSlots[i][4]=0;
					game.player.equipSlots[i][5]=0;
					game.player.equipSlots[i][6]=0;
					game.player.equipSlots[i][7]=0;
					game.player.equipSlots[i][8]=0;
					game.player.equipSlots[i][9]=0;
					game.player.equipSlots[i][10]=(short)Utils.readField(game.canvas.equipDefs, game.player.stats[i+15]-1, 14, 0, null, false);
				}
				// Adds the bonuses of each equipped item.
				for(int i=0;i<8;i++){
					if(stats[i+15]!=0){
						short bonusMask=(short)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, 2, 0, null, false);
						short defense=(short)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, 7, 0, null, false);
						stats[12]+=defense;
						short attack=(short)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, 6, 0, null, false);
						stats[23]+=attack;
						byte column=0;
						// Bits 0 to 4 choose stats[5] to stats[9]. Values sit in consecutive
						// columns from 3, so the column advances only on set bits: a mask of 5
						// sends column 3 to stats[5] and maximum health, and column 4 to stats[7].
						if(bonusMask>0){
							for(int bit=0;bit<5;bit++){
								if((bonusMask>>bit&1)==1){
									short bonus=(short)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, column+3, 0, null, false);
									stats[bit+5]+=bonus;
									if(bit==0) health[1]+=bonus;
									column++;
								}
							}
						}
						// The same packing holds up to eight effect values from column 9 onward,
						// added into timers[0..7]; a negative byte mask is first shifted into 0 to
						// 255.
						short effectMask=(short)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, 8, 0, null, false);
						if(effectMask<0) effectMask+=256;
						if(effectMask>0){
							byte effectColumn=0;
							for(int bit=0;bit<8;bit++){
								if((effectMask>>bit&1)==1){
									short effect=(short)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, effectColumn+9, 0, null, false);
									timers[bit]+=effect;
									effectColumn++;
								}
							}
						}
					}
				}
				// Adds the bonuses of complete item sets.
				byte set0=0, set1=0, set2=0, set3=0;
				// Set ids already handled are remembered in set0 to set3, so each set is counted
				// once. When at least setSize of the eight slots share the id, every member's set
				// mask adds its bonuses to timers the same way, from column 19.
				for(int i=0;i<8;i++){
					byte setId=(byte)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, 17, 0, null, false);
					byte setSize=(byte)Utils.readField(game.canvas.equipDefs, stats[i+15]-1, 16, 0, null, false);
					if(setId>0&&set0!=setId&&set1!=setId&&set2!=setId&&set3!=setId){
						if(set0==0) set0=setId;
						else if(set1==0) set1=setId;
						else if(set2==0) set2=setId;
						else if(set3==0) set3=setId;
						byte count=0;
						for(int j=0;j<8;j++){
							if(Utils.readField(game.canvas.equipDefs, stats[j+15]-1, 17, 0, null, false)==setId) count++;
						}
						if(count>=setSize){
							for(int j=0;j<8;j++){
								if(Utils.readField(game.canvas.equipDefs, stats[j+15]-1, 17, 0, null, false)==setId){
									short setMask=(short)Utils.readField(game.canvas.equipDefs, stats[j+15]-1, 18, 0, null, false);
									if(setMask<0) setMask+=256;
									if(setMask>0){
										byte setColumn=0;
										for(int bit=0;bit<8;bit++){
											if((setMask>>bit&1)==1){
												short setBonus=(short)Utils.readField(game.canvas.equipDefs, stats[j+15]-1, setColumn+19, 0, null, false);
												timers[bit]+=setBonus;
												setColumn++;
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Other units read stats[11] directly; for type 1 attackers, attackTargets
				// recomputes stats[10] and stats[11] on each hit.
				stats[11]=(short)Utils.readField(game.canvas.unitDefs, unitId, 9, 0, null, false);
			}
			// stats[14] is passed to game.player.advanceTime when a unit whose state[13] is not 1
			// finishes dying.
			stats[14]=(short)Utils.readField(game.canvas.unitDefs, unitId, 26, 0, null, false);
			baseCrit=(byte)Utils.readField(game.canvas.unitDefs, unitId, 27, 0, null, false);
			// Health and stats[4] start full, at their maximums.
			health[0]=health[1];
			stats[4]=stats[6];
		}
	}
	
	/**
	 * Places the unit on tile (x, y), stores the same tile in state[2..3] and the screen position
	 * derived from it in stats[0..1], and records the script id. Animated units also load the
	 * first frame's bounds and measure that frame for width and height. Big units start with no
	 * move target (state[27..28] of -1), and stats[2]=0 disables the respawn countdown.
	 */
	final void setup(int x, int y, short[][] animations, int flags, int skillId, int spriteIndex){
		this.state[0]=this.state[2]=(byte)x;
		this.state[1]=this.state[3]=(byte)y;
		if(this.state.length > 14){
			this.state[27]=-1;
			this.state[28]=-1;
			isBig=true;
		} else isBig=false;
		inView=false;
		game.gridToScreen(this.state[2], this.state[3], this.stats);
		this.state[8]=(byte)skillId;
		this.state[7]=-1;
		this.spriteIndex=-1;
		if(animations!=null){
			this.flags=flags;
			this.animations=animations;
			this.spriteIndex=spriteIndex;
			loadAnimation(0,0,2);
			short frameBounds[]=new short[]{0,0,0,0};
			short frame[]=this.animations[0];
			game.canvas.measureSprite(x, y, frame[0], frameBounds, -1);
			this.width=(short)(frameBounds[2]-frameBounds[0]);
			this.height=(short)(frameBounds[3]-frameBounds[1]);
		}
		stats[2]=0;
		finished=false;
		selected=false;
		ready=false;
	}
	
	/**
	 * Sort key for drawing order: layers 0 and 1 sort by screen y, all others by tile row and then
	 * reversed column. Row 3 and column 5 give 300+100-5=395.
	 */
	final int depthKey(int layer){
		if(layer<2) return stats[1];
		return state[1]*100+100-state[0];
	}
	
	/**
	 * Unanimated units are visible when their tile lies in the tile range viewRect[2..5] widened
	 * by one. Animated ones measure their current frame at its screen position and intersect that
	 * box with viewRect. A change of visibility sets the 2 flag in game.dirtyFlags.
	 */
	final boolean isVisibleIn(short viewRect[]){
		boolean visible=state[7]>=0||animations==null;
		if(visible){
			if(animations==null){
				visible=(state[0]>=game.viewRect[2]-1&&state[0]<game.viewRect[4]+1)&&(state[1]>=game.viewRect[3]-1&&state[1]<game.viewRect[5]+1);
			}
			else { 
				short frameBounds[]=new short[]{0,0,0,0};
				int x=stats[0]+game.viewRect[6]-game.tileLayer.shakeX, y=stats[1]+game.viewRect[7]-game.tileLayer.shakeY;
				short frame[]=null;
				try { frame=animations[state[7]]; } catch(Exception e){}
				int currentFrame=0;
				// The frame index is clamped because state[6] can run past a shorter animation
				// when the overlay is longer.
				try { currentFrame=Math.min(state[6],frame.length-1); } catch(Exception e){}
				game.canvas.measureSprite(x, y, frame[currentFrame], frameBounds, -1);
				visible=Utils.intersects(viewRect, frameBounds);
			}
		}
		if(inView!=visible){ game.dirtyFlags|=2; inView=visible; }
		return visible;
	}
	
	final void drawSprite(Graphics g, short clip[]){
	
		//Preconditions
		if(state[7]<0)return;

		//Local variables.
		int x=stats[0]+game.viewRect[6]-game.tileLayer.shakeX,y=stats[1]+game.viewRect[7]-game.tileLayer.shakeY;
		
		//Draws the unit.
		game.canvas.drawSprite(g, animations[state[7]], x, y, Math.min(state[6],animations[state[7]].length-1), -1, clip);
		
		//Draws conditions.
		if(state.length>14){
		
			//Draws health bar.
			if(state[25]==2&&hitTimer>0){ 
				// The health bar shows only for units with state[25] of 2 while hitTimer runs. The
				// fill is scaled by current over maximum health, so a width of 41 at 50 of 100
				// fills 20 pixels.
				g.setColor(0);
				g.drawRect(x-(width/2),y-height, width, 4);
				g.setColor(0xFF0000);
				g.fillRect(x-(width/2)+1, y-height+1, ((width-1)*health[0])/health[1], 3); 
			}
			
			// state[47] and state[48] count down in updateAction, and the frame drawn is the
			// animation length minus the counter, so the effect plays forward from frame 0.
			// state[48] is started by a miss in attackTargets.
			if(state[47]>0)game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[0][1]][1], x,y,game.canvas.sprites[game.tilesetIds[0][1]][1].length-state[47],-1,clip);
			
			if(timers!=null&&timers[9]>0){
				// Finds the sprite set of type 54 among tilesetIds[1]; if none matches, slot stays
				// 0. The icon sits above the unit, and its frame follows game.counters[0].
				int slot=0;
				for(int i=0;i<game.tilesetIds[1].length;i++){
					short sprite=game.tilesetIds[1][i];
					if(((game.canvas.spriteParams[sprite]>>4)&63)==54) { slot=i; break; }
				}
				game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[1][slot]][0], x,y-height,game.counters[0],-1,clip);
			}
			
			if(timers!=null&&timers[11]>0){
				int slot=0;
				for(int i=0;i<game.tilesetIds[1].length;i++){
					short sprite=game.tilesetIds[1][i];
					if(((game.canvas.spriteParams[sprite]>>4)&63)==60) { slot=i; break; }
				}
				game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[1][slot]][0], x,y,game.counters[0],-1,clip);
			}
			
			if(timers!=null&&timers[13]>0){
				int slot=0;
				for(int i=0;i<game.tilesetIds[1].length;i++){
					short sprite=game.tilesetIds[1][i];
					if(((game.canvas.spriteParams[sprite]>>4)&63)==61) { slot=i; break; }
				}
				// During actions 11 and 12 the icon is drawn 40 pixels higher.
				if(state[10]!=11&&state[10]!=12)game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[1][slot]][0], x,y-20,game.counters[0],-1,clip);
				else game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[1][slot]][0], x,y-60,game.counters[0],-1,clip);
			}
			
			if(state[48]>0)game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[0][1]][2], x,y,game.canvas.sprites[game.tilesetIds[0][1]][2].length-state[48],-1,clip);
		}
	}
	
	/**
	 * Draws the hit effects and damage numbers that attackTargets queued over a big unit, at the
	 * same shaken screen position as the sprite.
	 */
	final void drawBadge(Graphics g, short clip[]){
		if(state[7]<0) return;
	
		//Local variables.
		int x=stats[0]+game.viewRect[6]-game.tileLayer.shakeX,y=stats[1]+game.viewRect[7]-game.tileLayer.shakeY;
		
		if(state.length>14){
			
			//Draws the hit effect.
			if(state[43]>0){
				// state[45] picks the effect: 0 is a normal hit using hitVariant from set 0, while
				// 4 and 5 use frames 0 and 1 of set 1. state[43] counts down, so the frame is the
				// length minus the counter.
				int set=0;
				byte frame=0;
				if(state[45]==0) frame=hitVariant;
				else if(state[45]==4) { set=1; frame=0; }
				else if(state[45]==5) { set=1; frame=1; }
				game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[0][set]][frame],x,y-5,game.canvas.sprites[game.tilesetIds[0][set]][frame].length-state[43],-1,clip);
				// On the first frame of a set 1 effect on a unit other than game.player,
				// game.player.hitEffectTimer is set to 10.
				if(set==1&&this!=game.player&&state[43]==game.canvas.sprites[game.tilesetIds[0][1]][0].length){
					game.player.hitEffectTimer=10;
				}
			}

			//Draws damage and critical hit text.
			if(damageNumbers!=null){
				// Numbers with a scale above 10 (critical hits) use the critical digit font; the
				// animation frame is the font length minus the ticks left.
				for(int i=0;i<damageNumbers.size();i++){
					int currentDmg[]=(int[])damageNumbers.elementAt(i);
					if(currentDmg[2]>10) game.canvas.drawText(g, game.canvas.critDigits, x, y-height/2, ((short[])game.canvas.critDigits.elementAt(1)).length-currentDmg[1], currentDmg[0]+"", clip);
					else game.canvas.drawText(g, game.canvas.hitDigits, x, y-height/2, ((short[])game.canvas.hitDigits.elementAt(1)).length-currentDmg[1], currentDmg[0]+"", clip);
				}
			}
		}
	}
	
	/**
	 * Draws the overlay animation in step with the unit's frame, clamped to the overlay's length.
	 * It uses the view offset without shake and is raised by the unit height less half a tile.
	 */
	final void drawOverlays(Graphics g, short clip[]){ if(overlay != null) game.canvas.drawSprite(g,overlay, stats[0]+game.viewRect[6], stats[1]+game.viewRect[7]-height+(game.tileSize[1]/2), Math.min(state[6], overlay.length-1), -1, clip); }
	
	/**
	 * Plays one-shot effect effectId (1-based) from the type 52 sprite set, advancing one frame
	 * per draw call. After the last frame, both the frame and effectId reset to 0, so it stops.
	 */
	final void drawEffects(Graphics g){
		if(effectId>0){
			int slot=0;
			for(int i=0;i<game.tilesetIds[1].length;i++){
				short sprite=game.tilesetIds[1][i];
				if(((game.canvas.spriteParams[sprite]>>4)&63)==52) { slot=i; break; }
			}
			game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[1][slot]][effectId-1], stats[0]+game.viewRect[6], stats[1]+game.viewRect[7]-height, effectFrame, -1, null);
			effectFrame++;
			if(effectFrame>game.canvas.sprites[game.tilesetIds[1][slot]][effectId-1].length-1){
				effectFrame=0;
				effectId=0;
			}
		}
	}
	
	/**
	 * Hook called at the end of updateAction for state[13]==1 units while not waiting and free of
	 * statuses 9 and 11. It is empty here and, not being final, can be overridden.
	 */
	void onStep(int elapsed, boolean advanced, int location){
	}
	
	/**
	 * Hook asked by actions 11, 29, 90 and 92; a true result in action 11 ends updateAction early
	 * with true.
	 */
	boolean canAct(int actionType, byte state){
		return false;
	}
	
	/**
	 * A unit with a script queues a kind 2 script event at the current scene state and switches
	 * the screen to state 4. The unit is then reset to idle and hidden.
	 */
	void die(){
		if(state[8]>0){
			ScriptEvent event=new ScriptEvent(state[8], 2, game.accessSceneState(-1, state[8], 0, false), this, true);
			game.pendingEvents.addElement(event);
			game.canvas.screenState=4;
			game.accessPackedCounter(0, 18, true);
		}
		setAction(state[9], state[11], 0, 0, true);
		state[7]=-1;
	}
	
	/**
	 * Reads fields in exactly the order writeState writes them. allocate runs first, so state and
	 * bounds have the sizes that in.read reads into; the arrays from Utils.readArray replace the
	 * allocated ones. A stored attack count of 0 leaves attacks as it was.
	 */
	final void readState( DataInputStream in) throws IOException {
		isBig=in.readBoolean();
		allocate(isBig);
		health=(int[])Utils.readArray(in, 0, 1);
		stats=(short[])Utils.readArray(in, 0, 2);
		overlay=(short[])Utils.readArray(in, 0, 2);
		in.read(state);
		hitBoxes=(short[])Utils.readArray(in, 0, 2);
		in.read(bounds);
		height=in.readShort();
		width=in.readShort();
		spriteIndex=in.readInt();
		flags=in.readInt();
		if(state.length>14){
			textId=in.readShort();
			timers=(short[])Utils.readArray(in, 0, 2);
			// Skill rows are 8 bytes each, matching the rows writeState writes.
			int length=in.readInt();
			skills=new byte[length][8];
			for(int i=0;i<length;i++) in.read(skills[i]);
			byte dropCount;
			if((dropCount=in.readByte())!=0){
				attacks=new byte[dropCount][];
				for(int i=0;i<dropCount;i++) {
					byte size=in.readByte();
					attacks[i]=new byte[size];
					in.read(attacks[i]);
				}
			}
			baseCrit=in.readByte();
			cooldown=in.readShort(); slowTimer=in.readShort(); 
			poisonTimer=in.readShort();
		}
	}
	
	/**
	 * Writes the big-unit fields only when state has more than 14 entries, the same test readState
	 * applies after allocating from the saved flag. A null attacks array is stored as a count of
	 * 0.
	 */
	final void writeState( DataOutputStream out) throws IOException {
		out.writeBoolean(isBig);
		Utils.writeArray(out, health, 1);
		Utils.writeArray(out, stats, 2);
		Utils.writeArray(out, overlay, 2);
		out.write(state);
		Utils.writeArray(out, hitBoxes, 2);
		out.write(bounds);
		out.writeShort(height);
		out.writeShort(width);
		out.writeInt(spriteIndex);
		out.writeInt(flags);
		if(state.length>14){
			out.writeShort(textId);
			Utils.writeArray(out, timers, 2);
			out.writeInt(skills.length);
			for(int i=0;i<skills.length;i++) out.write(skills[i]);
			if(attacks==null){
				out.writeByte(0);
			}
			else {
				out.writeByte(attacks.length); 
				for(int i=0;i<attacks.length;i++) {
					out.writeByte(attacks[i].length);
					out.write(attacks[i]);
				}
			}
			out.writeByte(baseCrit);
			out.writeShort(cooldown); out.writeShort(slowTimer); out.writeShort(poisonTimer);
		}
	}
	
	/**
	 * Fills positions with direction codes toward screen point (x, y): 0 for positive dy, 1 for
	 * positive dx, 2 for negative dy and 3 for negative dx. Slot 0 is the main direction, 1 and 2
	 * the sideways alternatives, 3 the opposite, and 4 the facing used for animation.
	 */
	final void computeDirection(byte positions[], int x, int y) {
		// The target is pushed ten times further from the unit before conversion to tiles, so a
		// small screen offset still gives a tile delta: from x 100 toward 103, the point becomes
		// 130.
		int targetX=(x-stats[0])*10+stats[0];
		int targetY=(y-stats[1])*10+stats[1];
		short gridPos[]=game.screenToGrid(targetX, targetY, null,true);
		int dx=gridPos[0]-state[0];
		int dy=gridPos[1]-state[1];
		// The larger axis wins: dx=2 and dy=-5 give main direction and facing 2, opposite 0, and
		// sideways 1 then 3.
		if(Math.abs(dy)>Math.abs(dx)){
			if(dy>0) {
				positions[0]=0; positions[4]=0; positions[3]=2;
			} else {
				positions[0]=2; positions[4]=2; positions[3]=0;
			}
			if(dx>0) { 
				positions[1]=1; positions[2]=3; 
				// With state[23] of 3, the facing becomes sideways code 1 when the main direction
				// is 2 and dx is positive, and 3 when the main direction is 0 and dx is not
				// positive. A value of 2 keeps the main direction.
				if(state[23]==2) { if(positions[0]==2) return; } 
				else if(state[23]==3&&positions[0]==2) { positions[4]=1; return; }
			}
			else {
				positions[1]=3; positions[2]=1;
				if(state[23]==2) { if(positions[0]==0&&dx<0) return; }
				else if(state[23]==3&&positions[0]==0) { positions[4]=3; return; }
			}
		}
		else { 
			if(dx>0) {
				positions[0]=1; positions[4]=1; positions[3]=3;
			} else {
				positions[0]=3; positions[4]=3; positions[3]=1;
			}
			// Equal axes land here, so the horizontal direction wins a tie.
			if(dy>0){ positions[1]=0; positions[2]=2; return; }
			positions[1]=2; positions[2]=0;
		}
	}
	
	/**
	 * With strict it returns the raw type from flags. Otherwise it returns a group: types 2 to 46
	 * give 1, and every other type, including 1, gives 0.
	 */
	final int getType(boolean strict){
		int unitType=((flags>>4)&63);
		if(strict) return unitType;
		if(unitType>1&&unitType<47) return 1;
		return 0;
	}
	
	// Picks three distinct non-zero tile offsets around the unit.
	private void spreadOffsets(int offsetIndex){
		// Each offset axis is game.randomInt(6)-3. A candidate is retried until it is non-zero and
		// differs from the earlier picks.
		byte offset[][]=new byte[3][2];
		int i=0;
		while(i<3){
			offset[i][0]=(byte)(game.randomInt(6)-3);
			offset[i][1]=(byte)(game.randomInt(6)-3);
			if(i==0){
				if(offset[i][0]==0&&offset[i][1]==0) continue;
				i++;
				continue;
			}
			if(i==1){
				if(offset[i][0]==0&&offset[i][1]==0||offset[i][0]==offset[0][0]&&offset[i][1]==offset[0][1]) continue;
				i++;
				continue;
			}
			if(i==2&&(offset[i][0]!=0||offset[i][1]!=0)&&(offset[i][0]!=offset[0][0]||offset[i][1]!=offset[0][1])
					&&(offset[i][0]!=offset[1][0]||offset[i][1]!=offset[1][1])){
				i++;
			}
		}
		// The offsets are added to the unit's tile, taken from its screen position: at (100, 64)
		// with tileConfig sizes of 32 the tile is (3, 2), and an offset of (-1, 2) stores (2, 4).
		for(int j=0;j<3;j++){
			offsets[j][0]=(byte)(stats[0]/game.tileConfig[10]+offset[j][0]);
			offsets[j][1]=(byte)(stats[1]/game.tileConfig[11]+offset[j][1]);
		}
	}
	
	/**
	 * Searches game.scriptCode[state[8]] for a command whose top four bits equal 4 and whose
	 * condition bits 24 to 27 are 0 or equal the current scene state. It returns false without a
	 * script, at scene states of 16 or more, and for animated units of type 0 or below.
	 */
	final boolean hasSkill(int skillType){
		if(((flags>>4)&63)<=0&&animations!=null) return false;
		if(state[8]>0){
			int commands[]=game.scriptCode[state[8]];
			byte currentLevel=game.accessSceneState(-1, state[8], 0, false);
			int request=4;
			if(commands!=null&&currentLevel<16){
				boolean skillSuccess=false;
				for(int i=0;i<commands.length;i++){
					int condition;
					if(((commands[i]>>28)&15)==request&&((condition=(commands[i]>>24)&15)==0||condition==currentLevel)
							&&(request==4||request==7||request==1)){
						skillSuccess=true;
						break;
					}
				}
				return skillSuccess;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Runs the unit's kind 1 script event at once through game.scriptRunner and returns the
	 * runner's result. If the event stops before the script's last step, it is queued in
	 * game.pendingEvents and the screen switches to state 4.
	 */
	final boolean tryCast(int skillType){
		if(((flags>>4)&63)<=0&&animations!=null) return false;
		if(state[8]>0){
			ScriptEvent currentEvent=new ScriptEvent(state[8], 1, game.accessSceneState(-1, state[8], 0, false), this);
			boolean success=game.scriptRunner.execute(currentEvent);
			if(game.scriptCode[state[8]]!=null&&currentEvent.step!=game.scriptCode[state[8]].length) { 
				game.pendingEvents.addElement(currentEvent); 
				game.canvas.screenState=4; 
				game.accessPackedCounter(0, 18, true);
			}
			return success;
		}
		return false;
	}
	
	/**
	 * Runs one update: steps the animation when its period is due, counts down effects and timers,
	 * then applies the behaviour of action type state[10]. completed is true only on the call that
	 * wraps the last frame back to 0, which is when most actions hand over to the next one through
	 * setAction. It returns true only when a type 1 unit is blocked by a static object or a
	 * scripted unit, or when canAct approves action 11.
	 */
	final boolean updateAction(int elapsed, int location){
		int unitType=(flags>>4)&63;
		boolean advanced=false;
		boolean completed=false;
		if(state[7]>=0&&animations!=null){
			tick++;
			tick%=126;
			// Type 50 units use the low bits of flags as the period; all others replace it below
			// with state[75]*speed after their timers run.
			int period=flags&15;
			if(unitType!=50){
				if(state[43]>0) {
					state[43]--; 
					if(state[45]==4&&state[43]==game.canvas.sprites[game.tilesetIds[0][1]][0].length-1) {
						game.tileLayer.shakeTime=3;
						game.tileLayer.shakeFlags=0;
					}
				}
				if(state[47]>0) {
					state[47]--;
				}
				if(state[48]>0) {
					state[48]--;
				}
				if(hitTimer>0) { 
					hitTimer--; 
					if(hitTimer==0&&state[25]==3) { 
						game.player.showInfo=false; 
					} 
				}
				// Status 13 drains 2% of maximum health whenever game.counters[0] is a multiple of
				// 60, so a maximum of 1000 loses 20. Reaching 0 starts death action 5 and sets
				// gameOver.
				if(game.counters[0]%60==0&&timers[13]>0){
					health[0]-=((health[1]<<1)/100);
					if(health[0]<=0){ health[0]=0; state[46]=7; gameOver=true; setAction(state[9],state[11],5,0,true); }
				}
				// On even counter values statuses tick down. Status 8 halves the frame period
				// state[75] and status 10 halves the step size state[22]; both are restored from
				// the base copies in 31 and 32 when the counter runs out.
				if(game.counters[0]%2==0){
					for(int i=0; i<6; i++){
						if(timers[i+8]>0){
							if(i==0) { state[75]=(byte)(state[31]/2); state[22]=state[32]; }
							else if(i==2) { state[22]=(byte)(state[32]/2); }
							timers[i+8]--;
							if(timers[i+8]<=0&&(i==0||i==2)){
								state[75]=state[31]; state[22]=state[32];
							}
						}
					}
					if(cooldown>0){
						cooldown--;
						if(cooldown<=0){ cooldown=0; }
					}
					if(slowTimer>0){
						slowTimer--;
						if(slowTimer<=0) { slowTimer=0; }
					}
					if(poisonTimer>0){
						poisonTimer--;
						if(poisonTimer<=0) { poisonTimer=0; }
					}
					for(int i=0;i<buffActive.length;i++){
						if(buffActive[i]==1&&buffTimers[i]>0){
							buffTimers[i]--;
							if(buffTimers[i]<=0) { buffTimers[i]=0; buffActive[i]=0; }
						}
					}
				}
				if(damageNumbers!=null&&damageNumbers.size()!=0){
					for(int i=0;i<damageNumbers.size();i++){
						int number[]=(int[]) damageNumbers.elementAt(i);
						if(number[1]>0){
							number[1]--;
							if(number[1]<=0) damageNumbers.removeElementAt(i--);
						}
					}
				}
				// A state[75] of 3 and speed 2 give period 6, so the frame steps on every sixth
				// call; periods below 2 step on every call.
				period=state[75]*speed;
			} 
			if(period<2||tick%period==0){
				tick=0;
				int animLength=animations[state[7]].length;
				// A longer overlay stretches the animation to the overlay's length, so state[6]
				// can pass the sprite's last frame.
				if(overlay!=null&&animLength<overlay.length) animLength=overlay.length;
				// Before the last frame, the hit-stop lock is handled (see waitTicks) and the
				// frame advances unless still locked. At the last frame the animation wraps and
				// completes, unless game.awaitingActorAction holds; in that case it stays on the
				// last frame and finished is set.
				if(state[6]+1<animLength){
					if (waitTicks >= 0) {
						waitTicks--;
						if (waitTicks < 0) {
							waitTicks=0;
							locked=false;
						}
					}
					if(!locked) {
						state[6]++;
					}
				}
				else if(!game.awaitingActorAction){
					state[6]=0; 
					completed=true;
				} else finished=true;
				// Reads the new frame's speed, which scales the next period.
				if(state[6]<animations[state[7]].length) loadAnimation(state[7],state[6],0);
				game.dirtyFlags|=1;
				advanced=true;
			}
		}
		switch(state[10]){
			// Idle: state[4] counts down on each call, and units above type 1 report completion to
			// the script runner.
			case 0: 
				if(state[4]>0) state[4]--; 
				if(completed){ 
					if(unitType>1) { commander.updateActor(this, 0, 0, unitType); } 
					finished=true; 
				} 
				break;
			// Move: follows path waypoints or, for units above type 1 with no path, the target
			// tile in state[27..28]. A point is reached when both screen axes are within the step
			// size state[22]. module value 1 marks arrival and 2 a blocked step, and both are
			// reported through commander.updateActor.
			case 1: 
				if(animations != null) {
					byte module=0;
					byte targetPosition[]=new byte[]{0,0,0,0,0};
					short targetLocation[]=new short [2];
					boolean blocked=false;
					if(path!=null&&path.size()>0){
						short destination[]=(short[])path.firstElement();
						game.gridToScreen(destination[0], destination[1], targetLocation);
						if((Math.abs(stats[0]-targetLocation[0])<=state[22])&&(Math.abs(stats[1]-targetLocation[1])<=state[22])) { path.removeElement(destination); }
						else {
							computeDirection(targetPosition, targetLocation[0], targetLocation[1]);
							state[9]=targetPosition[0];
							if(returning) state[7]=(byte)(targetPosition[4]+baseFrame); else state[7]=(byte)(targetPosition[4]+4);
							state[11]=(byte)(state[7]%4);
							game.scriptRunner.trackStuck(this);
						}
						if(path.size()==0) {
							if(unitType==1) {
								if(returning) { returning=false; setAction(state[9],state[11],12,0,true); }
								else setAction(state[9]%4,state[11],0,0,true);
							}
							module=1;
							state[40]=0;
						}
					} else if(unitType>1) {
						// No target tile: the unit idles at once, reports arrival with module 1
						// and returns false early.
						if(state[27] == -1 || state[28] == -1) { setAction(state[9]%4,state[11],0,0,true); commander.updateActor(this, 1, 1, unitType); game.dirtyFlags|=2; return false; }
						game.gridToScreen(state[27], state[28], targetLocation);
						if((Math.abs(stats[0]-targetLocation[0])<=state[22])&&(Math.abs(stats[1]-targetLocation[1])<=state[22])) { 
							if(unitType > 1){ state[27]=-1; state[28]=-1; module=1; state[40]=0; } 
						}
						else {
							computeDirection(targetPosition, targetLocation[0], targetLocation[1]);
							state[9]=targetPosition[0];
							state[7]=(byte)(targetPosition[4] + 4);
							state[11]=(byte)(state[7] % 4);
							game.scriptRunner.trackStuck(this);
						}
					}
					// Probes the position one step ahead in the facing direction; the unit moves
					// only when nothing is found there.
					short nextPosition[]=game.offsetPosition(stats[0], stats[1], state[22], state[9]);
					short nextX=nextPosition[0], nextY=nextPosition[1];
					Unit blocker=game.findTarget(nextX, nextY, this, true, null, 3);
					if(blocker!=null&&blocker!=this){
						// A type 1 unit stops at a static object. At a scripted blocker for which
						// hasSkill(4) holds, it queues that blocker's kind 4 event; both cases
						// return true without moving.
						if(unitType==1) {
							if(blocker.animations==null) { return true; }
							if(blocker.hasSkill(4)) {
								ScriptEvent event=new ScriptEvent(blocker.state[8], 4, game.accessSceneState(-1, blocker.state[8], 0, false), blocker);
								game.pendingEvents.addElement(event);
								game.canvas.screenState=4;
								game.accessPackedCounter(0, 18, true);
								return true;
							}
						}
						else if(blocker.animations!=null) { module|=2; blocked=true; commander.updateActor(this, 1, module, unitType); }
						// Other units report animated blockers and pass through static ones, since
						// the blocker is cleared when it has no animations.
						if(blocker.animations==null) blocker=null;
					} else if(blocker!=null){
						if(unitType>1) {
							module|=2;
							blocked=true;
							commander.updateActor(this, 1, module, unitType);
						} else if(game.player.slideDirection>=0) {
							advance(state[22]/2, game.player.slideDirection);
							game.player.slideDirection=-1;
						}
					}
					if(blocker==null) {
						stats[0]=nextX;
						stats[1]=nextY;
						short tileCoords[]=game.screenToGrid(stats[0], stats[1], null,true);
						state[0]=(byte)tileCoords[0];
						state[1]=(byte)tileCoords[1];
						game.dirtyFlags|=2;
					}
					// A selected unit is followed by the camera while the camera is detached, and
					// progress is reported on even frames when the unit is not blocked.
					if(unitType>1){
						if(selected&&game.cameraDetached) game.tileLayer.follow(this);
						if(state[6]%2==0&&!blocked){
							commander.updateActor(this, 1, module, unitType); 
						}
					}
				} 
				break;
			// Gather: on completion game.player picks up an item and its gather target is hidden.
			case 2: 
				advanced=false; 
				if(completed){ game.player.autoPickItem(); if(game.player.gatherTarget!=null) game.player.gatherTarget.state[7]=-1; setAction(state[9], state[11], 0, 0, true); } 
				break;
			// Attack: only frames whose data carries hitboxes strike (loadAnimation type 1 returns
			// 2, tested as bit 1), once per box on each due tick while not locked. Each box is
			// moved from offsets to absolute position before the hit test.
			case 3: 
				advanced=false; 
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if((frameDelay<2||tick%frameDelay==0)&&!locked) attackTargets(clip, 3);
					}
				}
				if(completed){
					// Units above type 1 report completion. Otherwise a non-zero combo step with
					// game.player.comboInputOpen false chains another attack, and anything else
					// returns to idle.
					if(unitType>1){ commander.updateActor(this, 3, 0, unitType); }
					else if(state[12]!=0&&!game.player.comboInputOpen){ setAction(state[9], state[11], 3, 0, true); }
					else { setAction(state[9], state[11], 0, 0, true); }
					finished=true;
				}
				break;
			case 4: if(completed&&unitType>1){ commander.updateActor(this, 4, 0, unitType); } break;
			// Death: on completion it clears statuses and the bar, then calls die. For units whose
			// state[13] is not 1, unless game.waiting, it rolls drops, passes stats[14] to
			// game.player.advanceTime, counts the kill and checks achievements 0 to 2; for
			// state[13] of 1 the frame is first set to 4.
			case 5: 
				advanced=false;
				if(completed){
					if(state[13]==1) state[6]=4;
					gameOver=false;
					timers[9]=0;
					timers[11]=0;
					timers[13]=0;
					hitTimer=0;
					if(state[25]==3) game.player.showInfo=false;
					die();
					if(state[13]!=1&&!game.waiting){
						spawner.rollDrops(this);
						short experience=stats[14];
						game.player.advanceTime(experience, false);
						game.killCount++;
						game.unlockAchievement(0, true);
						game.unlockAchievement(1, true);
						game.unlockAchievement(2, true);
					}
					finished=true;
				}
				break;
			// Ranged: on the due tick of frame 2 it fires a projectile for skill state[44], using
			// that skill's slot 3. Afterwards a positive state[42] leads to action 9, which idles
			// once state[42] drops to 0.
			case 6: {
				advanced=false;
				int frameDelay;
				if(state[6]==2&&((frameDelay=state[75]*speed)<2||tick%frameDelay==0)){
					spawner.spawnProjectile(stats[0], stats[1], state[9], skills[state[44]][3], state[44], this);
				}
				if(completed){ 
					if(state[42]>0) { setAction(state[9], state[11], 9, 0, true); break; }
					setAction(state[9], state[11], 0, 0, true);
				}
				break;
			}
			// Like idle: state[4] counts down, and only units above type 1 report completion.
			case 7: 
				if(state[4]>0) state[4]--;
				if(completed&&unitType>1) commander.updateActor(this, 7, 0, unitType);
				break;
			// Hit reaction: a unit with no health goes straight to death action 5. Otherwise, on
			// completion, it resumes walking if path remains or idles; status 9 keeps it idle
			// without a report to the script runner.
			case 8:
				advanced=false;
				if(health[0]<=0){ health[0]=0; state[46]=7; gameOver=true; setAction(state[9], state[11], 5, 0, true); }
				if(completed){
					hitReaction=0;
					knockedBack=false;
					if(health[0]<=0){ health[0]=0; state[46]=7; gameOver=true; setAction(state[9], state[11], 5, 0, true); }
					else if(timers[9]<=0){
						if(path!=null&&path.size()>0) setAction(state[9], state[11], 1, 0, true);
						else setAction(state[9], state[11], 0, 0, true);
						if(unitType>1) commander.updateActor(this, 8, 0, unitType);
					} else setAction(state[9], state[11], 0, 0, true);
					finished=true;
				}
				break;
			case 9: 
				advanced=false;
				if(completed&&state[42]<=0) { setAction(state[9], state[11], 0, 0, true); } break;
			// canAct decides; a true result ends the update at once, skipping onStep and the
			// respawn countdown.
			case 11: 
				advanced=false;
				if(canAct(unitType, state[10])) {
					return true;
				}
				break;
			case 12:
				advanced=false;
				break;
			// Scripted attack: state[67] moves the unit forward on hit frames, and state[63]
			// scales damage in attackTargets. On completion a positive state[68] fires projectile
			// state[69] with id 39, from game.player's position when state[70] is 3.
			case 13: 
				advanced=false;
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					if(state[67]>0) advance(state[67], state[9]);
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) { 
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip,13); 
					}
				}
				if(completed){
					if(state[68]>0){ spawner.spawnProjectile((state[70]==3?(int)game.player.stats[0]:(int)stats[0]), (state[70]==3?(int)game.player.stats[1]:(int)stats[1]), state[9], state[69], 39, this); }
					setAction(state[9], state[11], 0, 0, true); 
				}
				break;
			case 14: 
				advanced=false;
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip, 14); 
					}
				}
				if(completed) setAction(state[9], state[11], 0, 0, true); 
				break;
			// Stage 2 strikes with hitboxes; stages 0 and 1 instead fire one or three projectiles
			// on frame 4.
			case 17: 
				advanced=false; 
				if(state[6]!=0&&game.skillStage==2&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip, 17); 
					}
				}
				if(state[6]==4&&game.skillStage==0) {
					state[44]=14; 
					int frameDelay; 
					if((frameDelay=state[75]*speed)<2||tick%frameDelay==0) spawner.spawnProjectile(stats[0], stats[1], state[9], 12, 14, this);  
				}
				else if(state[6]==4&&game.skillStage==1){
					state[44]=14; 
					int frameDelay; 
					if((frameDelay=state[75]*speed)<2||tick%frameDelay==0){
						spawner.spawnProjectile(stats[0], stats[1], state[9], 12, 15, this);
						spawner.spawnProjectile(stats[0], stats[1], state[9], 12, 16, this);
						spawner.spawnProjectile(stats[0], stats[1], state[9], 12, 17, this);
					} 
				}
				if(completed) setAction(state[9], state[11], 0, 0, true); 
				break;
			// Each hit frame first moves the unit 10 in the facing direction when that spot is
			// free.
			case 20: 
				advanced=false;
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					advance(10, state[9]);
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) { 	
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip,state[10]); 
					}
				}
				if(completed) setAction(state[9], state[11], 0, 0, true); 
				break;
			case 23: 
				advanced=false; 
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip, 23); 
					}
				}
				if(completed) setAction(state[9], state[11], 0, 0, true); 
				break;
			// In stage 2 the move repeats as 29 while state[42] is 0 or more, decrementing it each
			// time, and switches to 70 once it goes negative. Action 29 deals no damage and asks
			// canAct on each call.
			case 26: 
			case 29:
			case 70: 
				advanced=false; 
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1&&state[10]!=29){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip, 26);
					}
				} 
				if(!completed) { 
					if(state[10]==29) canAct(unitType,state[10]); 
					break; 
				}
				if(game.skillStage==2&&state[42]>=0) { 
					setAction(state[9], state[11], 29, 0, true); 
					state[42]--; 
					if(state[42]<0){ setAction(state[9], state[11], 70, 0, true); } 
					break;
				}
				setAction(state[9], state[11], 0, 0, true);
				break;
			// Buff 0 starts on frame 1 with 450 countdowns; in attackTargets it adds half the
			// damage, plus more per skill 0 level.
			case 30: {
				advanced=false;
				int frameDelay; 
				if(state[6]==1&&((frameDelay=state[75]*speed)<2||tick%frameDelay==0)){ buffActive[0]=1; buffValues[0]=50; buffTimers[0]=450; }
				if(completed) setAction(state[9], state[11], 0, 0, true); 
				break;
			}
			case 31: advanced=false; if(completed) { spawner.spawnProjectile(stats[0], stats[1], state[9], 12, 14, this); setAction(state[9], state[11], 0, 0, true); } break;
			case 32: 
				advanced=false; 
				if(completed) {
					for (int i = 0; i < game.objects.size(); i++) { 
						Unit other = (Unit) game.objects.elementAt(i);
						// Affects units within 12 tiles (sum of row and column distance) that are
						// not in actions 11 or 12 and not skipped by isActive(true).
						int distance=Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
						if(other.state[10]!=11&&other.state[10]!=12&&distance < 12&&!other.isActive(true)) spawner.spawnProjectile(other.stats[0], other.stats[1], 0, 19, 33, this);
					} 
					setAction(state[9], state[11], 0, 0, true); 
				} 
				break;
			case 33: 
				advanced=false; 
				if(completed) {
					for (int i = 0; i < game.objects.size(); i++) { 
						Unit other = (Unit) game.objects.elementAt(i);
						int distance=Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
						if(other.state[10]!=11&&other.state[10]!=12&&distance < 12&&!other.isActive(true)) spawner.spawnProjectile(other.stats[0], other.stats[1], 0, 20, 33, this);
					} 
					setAction(state[9], state[11], 0, 0, true); 
				}	
				break;
			case 34: 
				advanced=false; 
				if(completed) {
					spawner.spawnProjectile(stats[0], stats[1], state[9], 16, 14, this); 
					setAction(state[9], state[11], 0, 0, true); 
				}	
				break;
			case 35: {
				advanced=false;	
				int frameDelay;
				// Picks three tiles near the unit on frame 1. On completion one flyer is summoned
				// at the first tile and cooldown is set to 300.
				if(state[6]==1&&((frameDelay=state[75]*speed)<2||tick%frameDelay==0)){ spreadOffsets(1); }
				if(completed) { 
					cooldown=300;
					game.spawner.summonFlyer(3, 6, 6, offsets[0][0], offsets[0][1], 57);
					setAction(state[9], state[11], 0, 0, true); 
				}	
				break;
			}
			case 36: 
				advanced=false; 
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0){ attackTargets(clip,36); }
					}
				} 
				if(completed){ cooldown=200; setAction(state[9], state[11], 0, 0, true); } 
				break;
			// Wind-up actions 37 and 39 lead into their repeating fire actions 38 and 40.
			case 37: advanced=false; if(completed){ setAction(state[9], state[11], 38, 0, true); } break;
			// Each time frame 2 is due, fires at game.player's position offset by
			// game.randomInt(120)-60 on each axis. It restarts itself until six have been fired,
			// then the counter resets and cooldown is set.
			case 38: {
				advanced=false;
				int frameDelay;
				if(state[6]>1&&((frameDelay=state[75]*speed)<2||tick%frameDelay==0)&&state[6]==2){
					spawner.spawnProjectile(game.player.stats[0]+game.randomInt(120)-60, game.player.stats[1]+game.randomInt(120)-60, 0, 19, 33, this); 
					summonCount++; 
				} 
				if(completed){ 
					if(summonCount>=6) { summonCount=0; cooldown=400; setAction(state[9], state[11], 0, 0, true); break; } 
					setAction(state[9], state[11], 38, 0, true); 
				} 
				break;
			}
			case 39: advanced=false; if(completed){ setAction(state[9], state[11], 40, 0, true); } break;
			case 40: {
				advanced=false;
				int frameDelay;
				if(state[6]>1&&((frameDelay=state[75]*speed)<2||tick%frameDelay==0)&&state[6]==2){
					spawner.spawnProjectile(game.player.stats[0]+game.randomInt(120)-60, game.player.stats[1]+game.randomInt(120)-60, 0, 19, 33, this); 
					summonCount++; 
				} 
				if(completed){ 
					if(summonCount>=6) { summonCount=0; cooldown=200; setAction(state[9], state[11], 0, 0, true); break; } 
					setAction(state[9], state[11], 40, 0, true); 
				} 
				break;
			}
			case 41: 
				advanced=false;
				if(completed) { 
					for(int i=0;i<3;i++) spawner.spawnProjectile(stats[0], stats[1], 0, 18, i+21, this);
					setAction(state[9], state[11], 0, 0, true); 
				} 
				break;
			case 42: 
				advanced=false; 
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for(int i=0; i<(this.hitBoxes.length/4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0){ attackTargets(clip,42); }
					}
				} 
				if(completed){ cooldown=400; setAction(state[9], state[11], 0, 0, true); } 
				break;
			case 71:
				advanced=false;
				// Moves the unit 20 pixels left of, right of, above or below game.player, chosen
				// by game.randomInt(4), then starts strike 72.
				if(completed){ 
					switch(game.randomInt(4)){
						case 0: stats[0]=(short)(game.player.stats[0]-20); stats[1]=game.player.stats[1]; break;
						case 1: stats[0]=(short)(game.player.stats[0]+20); stats[1]=game.player.stats[1]; break;
						case 2: stats[0]=game.player.stats[0]; stats[1]=(short)(game.player.stats[1]-20); break;
						case 3: stats[0]=game.player.stats[0]; stats[1]=(short)(game.player.stats[1]+20); break;
						default: break;
					}
					setAction(state[9], state[11], 72, 0, true);
				} 
				break;
			case 72:
				advanced=false;
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) {
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);			
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip, 72);
					}
				}
				if(completed) setAction(state[9], state[11], 0, 0, true); 
				break;
			case 73:
				advanced=false; 
				if(completed){ 
					for(int i=0;i<3;i++) spawner.spawnProjectile(stats[0], stats[1], 0, state[69], i+11, this);
					setAction(state[9], state[11], 0, 0, true); 
				} 
				break;
			// On each completion it fires three projectiles and has game.player pick new offsets.
			// It restarts while repeatCount is below 2, incrementing it, so a count starting at 0
			// gives three runs.
			case 74:
				advanced=false;
				if(completed){ 
					((Unit)game.player).spreadOffsets(1);
					for(int i=0;i<3;i++) spawner.spawnProjectile(stats[0], stats[1], 0, 18, i+18, this);
					if(repeatCount<2) {
						repeatCount++;
						setAction(state[9], state[11], 74, 0, true);
						break;
					}
					setAction(state[9], state[11], 0, 0, true);  
				} 
				break;
			case 78: 
			case 79:
			case 81:
			case 82:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
				// Skill hits pass their own action type to attackTargets. On completion
				// game.spawner.skillActive is cleared, so attacks from non-type-1 units apply
				// again.
				advanced=false;
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) { 
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);	
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip,state[10]); 
					}
				}
				if(completed) { game.spawner.skillActive=false; setAction(state[9], state[11], 0, 0, true); } 
				break;
			// On frame 1 heals game.player by healPercents of its maximum, chosen by skill 6 level
			// and capped at the maximum: a maximum of 1000 at level 3 heals 150.
			case 80: {
				advanced=false;
				int frameDelay;
				if(state[6]==1&&((frameDelay=state[75]*speed)<2||tick%frameDelay==0)){
					int gain=game.player.health[1]*healPercents[game.player.skills[6][1]-1]/100;
					if(game.player.health[0]+gain<=game.player.health[1]) {
						game.player.health[0]+=gain;
					} else {
						game.player.health[0]=game.player.health[1];
					}
				}
				if(completed) { game.spawner.skillActive=false; setAction(state[9], state[11], 0, 0, true); } 
				break;
			}
			// Sets buff 1 on this unit for 40 to 160 countdowns, chosen by skill 11 level.
			// attackTargets checks buff 1 on game.player to block non-type-1 attacks.
			case 83:
				advanced=false;
				if(state[6]==1){
					int durations[]={40,60,80,120,160};
					int frameDelay;
					if((frameDelay=state[75]*speed)<2||tick%frameDelay==0){
						buffActive[1]=1;
						buffTimers[1]=durations[game.player.skills[11][1]-1];
					}
				}
				if(completed) { game.spawner.skillActive=false; setAction(state[9], state[11], 0, 0, true); } 
				break;
			// In stage 2 it repeats itself while state[42] is 0 or more, decrementing it each
			// time, with the base index and checkType taken from animationTable for
			// game.activeSkill.
			case 90:
				advanced=false;
				if(!completed) {
					canAct(unitType, state[10]);
					break;
				}
				if(game.skillStage==2&&state[42]>=0) {
					setAction(state[9], state[11], 90, animationTable[game.activeSkill][0][game.skillStage-1], animationTable[game.activeSkill][1][game.skillStage-1]==0);
					state[42]--;
					break;
				}
				game.spawner.skillActive=false;
				setAction(state[9], state[11], 0, 0, true);
				break;
			// Same repeat scheme, with 92 as the damage-free loop and 93 as the finish; damage
			// uses game.activeSkill as the attack type.
			case 91:
			case 92:
			case 93:
				advanced=false;
				if(state[6]!=0&&(loadAnimation(state[7], state[6],1)>>1 & 1)==1&&state[10]!=92){
					for (int i = 0; i < (this.hitBoxes.length / 4); i++) { 
						short clip[]=new short[]{0,0,0,0};
						clip[0]=(short)(hitBoxes[(i<<2)]+stats[0]); clip[1]=(short)(hitBoxes[(i<<2)+1]+stats[1]);
						clip[2]=(short)(hitBoxes[(i<<2)+2]+stats[0]); clip[3]=(short)(hitBoxes[(i<<2)+3]+stats[1]);	
						int frameDelay=state[75]*speed;
						if(frameDelay<2||tick%frameDelay==0) attackTargets(clip,game.activeSkill); 
					}
				}
				if(!completed) { 
					if(state[10]==92) canAct(unitType,state[10]); 
					break; 
				}
				if(game.skillStage==2&&state[42]>=0) { 
					setAction(state[9], state[11], 92, animationTable[game.activeSkill][6][1], animationTable[game.activeSkill][1][game.skillStage-1]==0); 
					state[42]--; 
					if(state[42]<0) setAction(state[9], state[11], 93, animationTable[game.activeSkill][6][2], animationTable[game.activeSkill][1][game.skillStage-1]==0);
					break;
				}
				game.spawner.skillActive=false; 
				setAction(state[9], state[11], 0, 0, true);
				break;
			default:
				break;
		}
		// onStep runs only for state[13]==1 units. stats[2] is a respawn countdown that calls
		// respawn when it reaches 0.
		if(state[13]==1&&!game.waiting&&timers[9]<=0&&timers[11]<=0) { onStep(elapsed, advanced, location); }
		if(stats[2]>0) { stats[2]--; if(stats[2]<=0) { respawn(); } }
		return false;
	}
	
	/**
	 * Applies one strike from box clip to every unit in game.sortedObjects that is in the other
	 * getType group, not skipped by isActive(true), not in one of the listed protected actions,
	 * and overlapping clip. For each target it rolls a miss and a critical, computes damage into
	 * target.health[2] and applies the attack type's modifiers and statuses. It then subtracts the
	 * damage and queues the damage number and hit effect.
	 */
	final void attackTargets(short clip[], int attackType){
		byte directions[]={0,0,0,0,0};
		for(int i=0; i<game.sortedObjects.size(); i++){ 
			int unitType=flags>>4&63;
			Unit target=(Unit) game.sortedObjects.elementAt(i);
			// Attacks from non-type-1 units are also dropped for all targets while game.player has
			// immunity, buff 1, or game.spawner.skillActive.
			if(!target.isActive(true)&&getType(false)!=target.getType(false)
					&&(unitType==1||game.player.immunity<=0)&&(unitType==1||game.player.buffActive[1]!=1)&&(unitType==1||!game.spawner.skillActive)
					&&target.state[10]!=11&&target.state[10]!=12&&target.state[10]!=37&&target.state[10]!=38&&target.state[10]!=39
					&&target.state[10]!=40&&target.state[10]!=42&&target.state[10]!=71&&target.state[10]!=26&&target.state[10]!=90
					&&target.state[10]!=92&&(target.state[10]!=13||target.state[65]!=2)&&target.intersects(clip)){
				// A state[64] of 0 allows a miss; a miss starts the miss effect in state[48] and
				// skips the target.
				if(state[64]==0){
					// The attack misses when the roll is below the target's evasion.
					int roll=game.randomInt(100);
					int evasion;
					// game.player's evasion adds timers[1], stats[8]/28 and skill 3's level; other
					// targets use stats[8] directly.
					if(target==game.player){
						evasion=game.player.timers[1]+game.player.stats[8]/28+game.player.skills[3][1];
					} else evasion=target.stats[8];
					if(roll<evasion){
						target.state[48]=(byte)game.canvas.sprites[game.tilesetIds[0][1]][2].length;
						continue;
					}
				}
				// A damage scale of 20 marks a critical hit.
				int damageScale=10;
				int criticalHitRate=game.randomInt(100);
				// Status 11 on the target ends with every hit that gets past the miss roll.
				target.timers[11]=0;
				int equipCrit=0;
				if(target!=game.player&&game.player.equipSlots[0][4]>0
						&&Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 6, 0, null, false)>0){
					equipCrit=Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 6, 0, null, false);
				}
				// Critical chance in percent sums baseCrit, stats[8]/28, stats[24]/14, timers[0],
				// three per skill 1 level, and the weapon enchant's column 6. With 5, 28, 28, 0,
				// level 2 and no enchant, that is 5+1+2+0+6=14.
				if(criticalHitRate<baseCrit+stats[8]/28+stats[24]/14+timers[0]+skills[1][1]*3+equipCrit){
					damageScale=20;
				}
				// Type 1 attackers recompute their range. The minimum is stats[23]*9/10 +
				// 2*stats[7] + 10 per skill 5 level; the maximum is stats[23] +
				// stats[23]*stats[8]/14/level plus the same extras. With stats[23] 100, stats[7]
				// 5, stats[8] 28, level 10 and no skill, that is 100 to 130.
				if(unitType==1){
					stats[10]=(short)(stats[23]*9/10+(stats[7]<<1)+skills[5][1]*10);
					stats[11]=(short)(stats[23]+stats[23]*stats[8]/14/stats[25]+(stats[7]<<1)+skills[5][1]*10);
					short damage=(short)(stats[10]+game.randomInt(stats[11]-stats[10]+1));
					// Animations 36 to 39 deal 150%, plus 20 points more per skill 15 level.
					if(state[7]>=36&&state[7]<=39){
						if(game.player.skills[15][1]>0){
							damage=(short)(damage*(150+game.player.skills[15][1]*20)/100);
						} else {
							damage=(short)(damage*150/100);
						}
					}
					// Defense (stats[12] plus three per skill 0 level) is cut by timers[4] and
					// twice skill 13's level in percent before subtraction. 120 damage against 40
					// defense with timers[4] of 10 leaves 120-36=84, and never less than 1.
					target.health[2]=damage-(target.stats[12]+skills[0][1]*3)*(100-timers[4]-(skills[13][1]<<1))/100;
					if(target.health[2]<=0) target.health[2]=1;
					// A weapon enchant with column 4 set adds that percentage to the damage.
					if(game.player.equipSlots[0][4]>0
							&&Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 4, 0, null, false)>0){
						int bonus=Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 4, 0, null, false);
						target.health[2]+=target.health[2]*bonus/100;
					}
					// Critical hits double the damage through the scale of 20.
					target.health[2]=target.health[2]*damageScale/10;
				} else {
					// Other attackers subtract the target's stats[12], stats[8] and stats[9],
					// reduced by stats[7] percent.
					short damage=(short)(stats[10]+game.randomInt(stats[11]-stats[10]+1));
					target.health[2]=damage-(target.stats[12]+target.stats[8]+target.stats[9])*(100-stats[7])/100;
					if(target.health[2]<=0) target.health[2]=1;
					target.health[2]=target.health[2]*damageScale/10;
				}
				// Melee type 3 from a type 1 unit starts hit stop on both units (see waitTicks),
				// unless the target is in scripted action 13 with state[65] above 0. Animations 36
				// to 39 also set hitReaction 3 on attackable targets.
				if(attackType==3){
					if(unitType==1){
						if(state[7]>=36&&state[7]<=39&&isAttackable(target)) target.hitReaction=3;
						waitTicks=0;
						locked=true;
						if(target.state[10]!=13||target.state[65]<=0){
							target.waitTicks=0;
							target.locked=true;
						}
					}
				} else if(attackType==13){
					// Scripted hits scale by state[63] in tenths, and state[66] selects a
					// knockback reaction or a 30% chance of a status.
					target.health[2]=target.health[2]*state[63]/10;
					switch(state[66]){
						case 1: target.hitReaction=3; break;
						case 2: if(game.randomInt(100)<30) target.timers[9]=20; break;
						case 3: if(game.randomInt(100)<30) target.timers[11]=40; break;
						case 4: if(game.randomInt(100)<30) target.timers[13]=150; break;
						case 5: if(game.randomInt(100)<30) target.timers[10]=50; break;
						default: break;
					}
				} else if(attackType==14){
					// Stage 0 with base 100 and skill 2 at level 3 adds 50+12, for 162.
					if(game.skillStage==0){
						target.health[2]+=target.health[2]/2+target.health[2]*(skills[2][1]-1)*6/100;
					} else if(game.skillStage==1){
						target.health[2]+=(target.health[2]<<3)/10+target.health[2]*(skills[2][1]-5)*6/100;
					} else if(game.skillStage==2){
						// Compound assignment narrows the double result to int by truncation: base
						// 100 with skill 2 at level 15 becomes 100+225=325.
						target.health[2]+=target.health[2]*2.25+target.health[2]*(skills[2][1]-15)*6/100;
						if(state[6]==10&&isAttackable(target)) target.hitReaction=3;
					}
				} else if(attackType==17){
					target.health[2]+=target.health[2]*2.9+target.health[2]*(skills[3][1]-15)*0.05;
					if(game.randomInt(100)<9+skills[3][1]) target.timers[9]=30;
				} else if(attackType==20){
					// Stages 0 and 1 replace the damage with a scaled value, and stage 2 adds to
					// it; status 9 on the target adds a further share.
					if(game.skillStage==0){
						target.health[2]=(target.health[2]<<3)/10+target.health[2]*(skills[4][1]-1)*3/100;
						if(target.timers[9]>0) target.health[2]+=target.health[2]/10+target.health[2]*(skills[4][1]-1)/100;
						if(isAttackable(target)) target.hitReaction=3;
					} else if(game.skillStage==1){
						target.health[2]=target.health[2]*11/10+target.health[2]*(skills[4][1]-5)*3/100;
						if(target.timers[9]>0) target.health[2]+=target.health[2]*15/100+target.health[2]*(skills[4][1]-5)/100;
						if(game.randomInt(100)<10) target.timers[10]=30;
						if(isAttackable(target)) target.hitReaction=3;
					} else if(game.skillStage==2){
						target.health[2]+=target.health[2]*25/10+target.health[2]*(skills[4][1]-5)*3/100;
						if(target.timers[9]>0) target.health[2]+=target.health[2]*15/100+target.health[2]*(skills[4][1]-5)/100;
					}
				} else if(attackType==23){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*18/10+(target.health[2]*(skills[5][1]-1)<<2)/100;
						if(game.randomInt(100)<9+skills[5][1]) target.timers[10]=30;
					} else if(game.skillStage==1){
						target.health[2]+=target.health[2]*1.25+(target.health[2]*(skills[5][1]-5)<<2)/100;
						if(game.randomInt(100)<9+skills[5][1]-5) target.timers[9]=30;
					} else if(game.skillStage==2){
						target.health[2]=target.health[2]*18/10+(target.health[2]*(skills[5][1]-1)<<2)/100;
						if(game.randomInt(100)<9+skills[5][1]-15&&isAttackable(target)) target.hitReaction=3;
					}
				} else if(attackType==26){
					if(game.skillStage==0){
						target.health[2]+=target.health[2]*2.25+target.health[2]*(skills[1][1]-1)/4;
					} else if(game.skillStage==1){
						target.health[2]+=target.health[2]*3.25+target.health[2]*(skills[1][1]-5)/4;
					} else {
						target.health[2]+=target.health[2]*4.5+target.health[2]*(skills[1][1]-10)/4;
					}
				} else if(attackType==78){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*15/10+target.health[2]*(skills[2][1]-1)*10/100;
					}
				} else if(attackType==79){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*5/10+target.health[2]*(skills[4][1]-1)*10/100;
						// The drain needs game.player.drainReady, frame 8, and a roll under 50
						// plus 10 per level above 1. It heals half the damage, at least 1, capped
						// at the maximum.
						if(game.player.drainReady&&state[6]==8&&game.randomInt(100)<50+(skills[4][1]-1)*10){
							game.player.drainReady=false;
							int heal;
							if((heal=target.health[2]*50/100)<=0) heal=1;
							game.player.health[0]+=heal;
							if(game.player.health[0]>game.player.health[1]) game.player.health[0]=game.player.health[1];
						}
					}
				} else if(attackType==81){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*133/100+target.health[2]*(skills[7][1]-1)*7/100;
					}
				} else if(attackType==82){
					if(game.skillStage==0){
						target.health[2]=(target.health[2]<<3)/10+target.health[2]*(skills[9][1]-1)*10/100;
						if(game.randomInt(100)<50+(skills[9][1]-1)*10) target.timers[13]=50;
					}
				} else if(attackType==84){
					if(game.skillStage==0){
						target.health[2]=target.health[2]+target.health[2]*(skills[12][1]-1)*20/100;
						if(game.randomInt(100)<20*(100-target.stats[24])/100) target.timers[9]=20;
					}
				} else if(attackType==85){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*30/10+target.health[2]*(skills[14][1]-1)*12/100;
					}
				} else if(attackType==86){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*18/10+target.health[2]*(skills[12][1]-1)*10/100;
						if(game.randomInt(100)<(20+(skills[12][1]-1)*15)*(100-target.stats[24])/100) target.timers[9]=20;
					}
				} else if(attackType==87){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*21/10+target.health[2]*(skills[17][1]-1)*10/100;
						if(game.randomInt(100)<25*(100-target.stats[24])/100) target.timers[9]=20;
					}
				} else if(attackType==88){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*25/10+target.health[2]*(skills[19][1]-1)*20/100;
					}
				} else if(attackType==89){
					if(game.skillStage==0){
						target.health[2]=target.health[2]*20/10+target.health[2]*(skills[21][1]-1)*10/100;
						target.timers[9]=20;
					}
				} else if(attackType==36){
					// Action 36 heals the attacker by 2% of its maximum per target struck and
					// reports the new health to game.player.targetInfo.
					health[0]+=(health[1]<<1)/100;
					if(health[0]>health[1]) health[0]=health[1];
					game.player.targetInfo[1]=health[0];
				}
				// Buff 0 adds half the damage plus a tenth per skill 0 level above 1, so 100 at
				// level 1 becomes 150.
				if(buffActive[0]==1){
					target.health[2]+=target.health[2]*0.5+target.health[2]*(skills[0][1]-1)/10;
				}
				// Each target struck by a type 1 unit raises the combo and resets hitComboTimer to
				// 30; achievements 24 to 27 unlock at 50, 100, 300 and 500.
				if(unitType==1){
					game.player.hitCombo++;
					game.player.hitComboTimer=30;
					if(game.player.hitCombo>=500) game.unlockAchievement(27, true);
					else if(game.player.hitCombo>=300) game.unlockAchievement(26, true);
					else if(game.player.hitCombo>=100) game.unlockAchievement(25, true);
					else if(game.player.hitCombo>=50) game.unlockAchievement(24, true);
				}
				// Melee life steal: timers[6] plus 5 per skill 20 level, as a percent of the
				// damage, reduced by the target's stats[24] percent. 200 damage at 10% against 20
				// gives 16, and never less than 1.
				if(unitType==1&&game.player.timers[6]+skills[20][1]*5>0&&attackType==3){
					int bonus;
					if((bonus=target.health[2]*(game.player.timers[6]+skills[20][1]*5)/100*(100-target.stats[24])/100)<=0) bonus=1;
					game.player.health[0]+=bonus;
					if(game.player.health[0]>game.player.health[1]) game.player.health[0]=game.player.health[1];
				}
				// Final damage is kept between 1 and 99999999.
				if(target.health[2]<=0) target.health[2]=1;
				if(target.health[2]>99999999) target.health[2]=99999999;
				if(target.state[39]==1) target.state[39]=2;
				// Targets in the listed skill actions, or in scripted action 13 with state[65] of
				// 1, are not staggered and lose statuses 9 and 11. All others turn to face the
				// attacker in hit action 8 and may receive statuses from melee.
				boolean immune=!(target.state[10]!=30&&target.state[10]!=17&&target.state[10]!=26&&target.state[10]!=20&&target.state[10]!=14
						&&target.state[10]!=23&&target.state[10]!=35&&target.state[10]!=36&&target.state[10]!=41&&target.state[10]!=72
						&&target.state[10]!=73&&target.state[10]!=74&&(target.state[10]!=13||target.state[65]!=1));
				if(immune){
					target.timers[9]=0;
					target.timers[11]=0;
				}
				if(!immune){
					target.computeDirection(directions, stats[0], stats[1]);
					target.setAction(directions[4], directions[4], 8, 0, true);
					// Melee status chances: status 9 from timers[2] plus skill 8, and status 11
					// from timers[3] plus enchant column 5, both reduced by the target's stats[24]
					// percent. Status 13 uses timers[5] plus enchant column 8 plus 5 per skill 18
					// level, minus the target's stats[9].
					if((timers[2]>0||skills[8][1]>0)&&attackType==3
							&&game.randomInt(100)<(timers[2]+skills[8][1])*(100-target.stats[24])/100){
						target.timers[9]=(short)game.statusDurations[2];
					}
					if((timers[3]>0||game.player.equipSlots[0][4]>0
							&&Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 5, 0, null, false)>0&&unitType==1)
							&&attackType==3&&game.randomInt(100)<(timers[3]+(game.player.equipSlots[0][4]>0
							&&Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 5, 0, null, false)>0&&unitType==1
							?Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 5, 0, null, false):0))
							*(100-target.stats[24])/100){
						target.timers[11]=(short)game.statusDurations[0];
					}
					if((timers[5]>0||game.player.equipSlots[0][4]>0
							&&Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 8, 0, null, false)>0&&unitType==1
							||skills[18][1]*5>0)&&attackType==3&&game.randomInt(100)<timers[5]-target.stats[9]+(game.player.equipSlots[0][4]>0
							&&Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 8, 0, null, false)>0&&unitType==1
							?Utils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4]+game.player.enchantOffset-1, 8, 0, null, false):0)
							+skills[18][1]*5){
						target.timers[13]=150;
					}
					// Clearing state[42] ends any repeat count the target's own action was using.
					target.state[42]=0;
				}
				// A target at 0 health is put in action 8, whose update turns it into death action
				// 5.
				target.health[0]-=target.health[2];
				if(target.health[0]<=0) {
					target.health[0]=0;
					target.state[42]=0;
					target.setAction(directions[4],directions[4],8,0,true);
				}
				// Targets with state[13] above 1 update game.player's display: state[25] of 2
				// shows the health bar and name, 3 the boss info, and hitTimer keeps it up for the
				// given ticks.
				if(target.state[13]>1){ 
					String name[]=new String[]{""};
					Utils.readField(game.canvas.unitDefs, target.textId, 0, 0, name, false);
					if(target.state[25]==2) {
						game.player.flashTimer=game.player.hpBarTicks;
						target.hitTimer=(short)game.player.hpBarTicks;
						game.player.hudText=name[0];
					}
					if(target.state[25]==3) { 
						target.hitTimer=game.player.bossBarTicks;
						game.player.showInfo=true;
						game.player.targetInfo[0]=target.health[1]; 
						game.player.targetInfo[1]=target.health[0];
						game.player.statusText=name[0];
					}
					game.player.targetInfo[2]=target.stats[25]; 
					game.player.targetInfo[3]=target.state[13];
					game.player.targetInfo[4]=target.state[24];
				}
				// Records the attacker's state[13] on the target.
				target.state[41]=state[13];
				// The number lives for as many ticks as its font animation has frames, and the
				// scale picks the font in drawBadge.
				int number[]=new int[]{target.health[2],
						damageScale>10?(short)((short[])game.canvas.critDigits.elementAt(1)).length
						:(short)((short[])game.canvas.hitDigits.elementAt(1)).length, damageScale};
				target.damageNumbers.addElement(number);
				// Critical hits play the set 1 effect; others play a set 0 effect with a random
				// variant.
				if(damageScale>10) {
					target.state[43]=(byte)game.canvas.sprites[game.tilesetIds[0][1]][0].length;
					target.state[45]=4;
				}
				else { 
					target.state[43]=(byte)game.canvas.sprites[game.tilesetIds[0][0]][0].length;
					target.state[45]=0;
					target.hitVariant=(byte)game.randomInt(4); 
				}
			}
		}
	}
	
	/**
	 * Decodes packed frame data for animations[animIndex][animFrame]: type 0 reads the speed and
	 * returns 1, type 1 builds hitboxes and returns 2, and type 2 fills bounds and returns 4. A
	 * result of 0 means no data or a frame past the animation. hitBoxes are zeroed first, so
	 * values from an earlier frame never carry over.
	 */
	final int loadAnimation(int animIndex, int animFrame, int type){
		for(int i=0;i<hitBoxes.length;i++){
			hitBoxes[i]=0;
		}
		if(animIndex!=-1&&animFrame<animations[animIndex].length){
			int frameInfo;
			if((frameInfo=game.canvas.getFrameInfo(animations[animIndex][animFrame]))!=-1){
				int result=0;
				switch (type) {
					case 0: 
						// Bits 19 to 22 of the frame info hold the speed factor for the frame
						// period.
						speed=(byte)((frameInfo>>19) & 0xF);
						result=1;
						break;
					case 1: {
						int entry;
						// Bits 8 to 18 index the box data, with 2047 meaning none. The first word
						// holds the box count in bits 27 to 31 and one corner, the next word the
						// other corner, and the word after that starts the next box. Each
						// coordinate is 10 bits biased by 512, so a field of 532 means 20.
						if((entry=(frameInfo >> 8) & 0x7FF) == 2047) entry=-1;
						int data;
						if((data=game.canvas.getFrameData(entry)) != 0) {
							int size=(data >> 27) & 0x1F;
							hitBoxes = new short[size<<2];
							int offset=1;
							for (int i = 0; i < size; i++) {
								hitBoxes[i<<2] = (short)(((data >> 16) & 0x3FF)-512);
								hitBoxes[(i<<2)+1] = (short)((data & 0x3FF)-512);
								int corner = game.canvas.getFrameData(entry+offset++);
								hitBoxes[(i<<2)+2] = (short)(((corner >> 16) & 0x3FF)-512);
								hitBoxes[(i<<2)+3] = (short)((corner & 0x3FF)-512);
								data = game.canvas.getFrameData(entry+offset++);
							}
							result=2;
						}
						break;
					}
					case 2: {
						int entry;
						// Bits 0 to 7 index the bounds data, with 255 meaning none. Its four
						// bytes, from the high one down, become minX, minY, maxX and maxY, each
						// less 128.
						if((entry=frameInfo & 0xFF) == 255) entry=-1;
						int data;
						if((data=game.canvas.getFrameData(entry)) != 0) {	
							bounds[0] = (byte)((byte)(data >>> 24)-128);
							bounds[1] = (byte)((byte)(data >> 16)-128);
							bounds[2] = (byte)((byte)(data >> 8)-128);
							bounds[3] = (byte)((byte)data-128);
							result=4;
						}
						break;
					}
					default:
						break;
				}
				return result;
			}
			return 0;
		}
		return 0;
	}
	
	/**
	 * Moves the unit steps in direction only when game.findTarget finds nothing at the
	 * destination, the unit itself included, and then updates its tile.
	 */
	private void advance(int steps, int direction){
		short destination[]=game.offsetPosition(stats[0], stats[1], steps, direction);
		short x=destination[0]; 
		short y=destination[1];
		Unit blocker=game.findTarget(x, y, this, true, null, 3);
		if(blocker==null) {
			stats[0]=x;
			stats[1]=y;
			short tileCoords[]=game.screenToGrid(stats[0], stats[1], null,true);
			state[0]=(byte)tileCoords[0];
			state[1]=(byte)tileCoords[1];
		}
	}
	
	/**
	 * Restores a big unit when its countdown ends: full health and stats[4], emptied queues,
	 * statuses 8 to 13 cleared, base period and step restored, then idle. It needs the big-unit
	 * arrays.
	 */
	void respawn(){
		health[0]=health[1];
		stats[4]=stats[6];
		selected=false;
		path.removeAllElements();
		actionQueue.removeAllElements();
		damageNumbers.removeAllElements();
		for(int i=0;i<6;i++) timers[i+8]=0;
		state[43]=0;
		state[75]=state[31]; state[22]=state[32];
		setAction(state[9], state[11], 0, 0, true);
		game.dirtyFlags|=2;
	}
	
	/**
	 * Returns the next point on the line from (x1, y1) to (x2, y2). It moves curX or curY,
	 * whichever axis spans more, by speed toward the second point and solves for the other
	 * coordinate, scaling by 100 before dividing. From (0,0) to (10,5) at (4,2) with speed 2, the
	 * result is (6,3).
	 */
	public static short[] interpolate(int x1, int y1, int x2, int y2, int curX, int curY, int speed) {
		int nextX, nextY;
		if(Math.abs(y2-y1)<Math.abs(x2-x1))
		{
			if(x2<x1) speed=-speed;
			nextX=curX+speed;
			if(y1!=y2){
				nextY=(100*(nextX-x2)*(y1-y2)/(x1-x2)+y2*100)/100;
			} else nextY=y1;
		}
		else
		{
			if(y2<y1) speed=-speed;
			nextY=curY+speed;
			if(x1!=x2){
				nextX=100*(nextY-y2)*(x1-x2)/(y1-y2)/100+x2;
			} else nextX=x1;
		}
		return new short[]{(short)nextX, (short)nextY};
	}
	
	/**
	 * True unless state[26], the last digit of definition column 1, is 2; callers use it to gate
	 * hitReaction 3.
	 */
	public static boolean isAttackable(Unit target){
		if(target.state[26]!=2) return true;
		return false;
	}
	
	/**
	 * For a state[13]==1 unit, draws an aura from the type 11 sprite set at game.player's position
	 * once for each active buff. It uses frame set 1 during actions 11 and 12 and draws nothing
	 * while a skill is active.
	 */
	public final void drawLevelMarks(Graphics g){
		if(game.spawner.skillActive) return;
		for(int i=0;i<buffActive.length;i++){
			if(buffActive[i]==1&&state[13]==1){
				int slot=0;
				for(int j=0;j<game.tilesetIds[1].length;j++){
					short sprite=game.tilesetIds[1][j];
					if(((game.canvas.spriteParams[sprite]>>4)&63)==11) { slot=j; break; }
				}
				int frameSet=0;
				if(state[10]!=0&&state[10]!=1){
					if(state[10]==12||state[10]==11) frameSet=1;
				} else frameSet=0;
				game.canvas.drawSprite(g, game.canvas.sprites[game.tilesetIds[1][slot]][frameSet], game.player.stats[0]+game.viewRect[6],
						game.player.stats[1]+game.viewRect[7], game.counters[0]/2, -1, null);
			}
		}
	}
}
