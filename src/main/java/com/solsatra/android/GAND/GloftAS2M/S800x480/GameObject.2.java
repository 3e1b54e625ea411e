package com.solsatra.android.GAND.GloftAS2M.S800x480;

class GameObject extends SpriteSoundManager implements LayoutConstants
{
	public static int aimMode;
	static int enemyCount;
	static int unitCount;
	static int candidateCount;
	static int secondaryActorCount;
	private static int collisionFlags;
	private static int cooldown;
	static Player activePlayer;
	static GameObject[] enemies;
	static GameObject[] units;
	static GameObject[] candidates;
	static GameObject[] secondaryActors;
	public static int[] spawnOffset;
	private static int[] boundsBuffer;
	private static int[] pointScratch;
	public static GameObject targetCannon;
	short[] stats;
	int[] timers;
	int kind;
	GameObject lastTarget;
	GameObject partner;
	int group;
	int level;
	int posX2;
	int posY2;
	int yOffset;
	private GameObject[] children;
	GameObject owner = null;
	int[] bounds = new int[4];
	int[] hitBox = new int[4];
	int[] rangeBox = new int[4];

	// Returns -2 when nothing is hit, -1 on a solid hit, otherwise the siege part type;
	// targetCannon is left pointing at the actor that was hit.
	private static int checkCollisions(int[] box, GameObject from, int flags)
	{
		// targetCannon doubles as the loop cursor, so it is reset here and set again to the actor
		// that was hit once the scan ends.
		targetCannon = null;
		short result = -2;
		// Cleared once per call, not per unit, so corner bits from several overlapping units add
		// up toward 15.
		collisionFlags = 0;
		GameObject ret = null;
		for (int i = 0; i < unitCount; i++)
		{
			targetCannon = units[i];
			short ret_flags = -2;
			if (targetCannon != null)
			{
				switch (targetCannon.kind)
				{
					case 91:
					{
						if (!intersects(box, targetCannon.bounds))
							break;

						switch (targetCannon.stats[4])
						{
							case 5:
								collisionFlags = 15;
								ret_flags = targetCannon.stats[4];
								break;
							case 6:
							case 7:
								break;
							default:
								int left = 0;
								int right = 0;
								int top = 0;
								int bottom = 0;
								if (hasFlag(targetCannon.stats[5], 1) && box[0] <= targetCannon.bounds[0])
									left = 1;

								if (hasFlag(targetCannon.stats[5], 4) && box[2] >= targetCannon.bounds[2])
									right = 1;

								if (hasFlag(targetCannon.stats[5], 2) && box[1] <= targetCannon.bounds[1])
									top = 1;

								if (hasFlag(targetCannon.stats[5], 8) && box[3] >= targetCannon.bounds[3])
									bottom = 1;

								// Corner bits: 1 top-left, 2 top-right, 4 bottom-left, 8
								// bottom-right. A corner counts only when neither of its edges is
								// flagged as open and reached.
								if (left == 0 && top == 0)
									collisionFlags |= 1;

								if (left == 0 && bottom == 0)
									collisionFlags |= 4;

								if (right == 0 && top == 0)
									collisionFlags |= 2;

								if (right == 0 && bottom == 0)
									collisionFlags |= 8;

								if (left == 0 || right == 0 || top == 0 || bottom == 0)
									ret_flags = targetCannon.stats[4];

								break;
						}
						break;
					}
					case 92:
					{
						// The player passes through part types 5, 6 and 7.
						if (from != null && activePlayer == from
								&& (targetCannon.stats[4] == 5 || targetCannon.stats[4] == 6 || targetCannon.stats[4] == 7))
							break;

						// stats[6..13] hold four x,y vertex pairs, used as the polygon.
						for (int j = 0; j < 8; j++)
							boundsBuffer[j] = targetCannon.stats[j + 6];

						short ret2 = targetCannon.stats[4];
						int x1 = GLLib.fixedToInt(box[0]);
						int x2 = GLLib.fixedToInt(box[2]);
						int y1 = GLLib.fixedToInt(box[1]);
						int y2 = GLLib.fixedToInt(box[3]);
						boolean bl = false;
						// Same corner bits as the rectangle case: (x1,y1)=1, (x2,y1)=2, (x1,y2)=4,
						// (x2,y2)=8.
						if (pointInPolygon(x1, y1, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 1;
						}
						if (pointInPolygon(x1, y2, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 4;
						}
						if (pointInPolygon(x2, y1, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 2;
						}
						if (pointInPolygon(x2, y2, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 8;
						}

						if (bl)
							ret_flags = ret2;

						break;
					}
					default:
					{
						if (from == null || from == targetCannon)
							break;

						if (!targetCannon.hasHighFlag() || (from.isVehicle() && targetCannon == activePlayer) || (from.isSiegeUnit() && targetCannon == activePlayer) || from == activePlayer
								&& targetCannon.isVehicle())
							break;

						// Frames made of exactly four rects are tested as a polygon. The offsets
						// are added in fixed point, then shifted by 8 to pixels to match the box
						// corners.
						if (targetCannon.getAnimation().countPaletteMatches(targetCannon.getFrameId(), 0) == 4)
						{
							targetCannon.getAnimation().collectRects(targetCannon.getFrameId(), 0, spawnOffset);
							targetCannon.scalePoints(4);
							for (int corner = 0; corner < 4; corner++)
							{
								pointScratch[(corner << 1)] = ((targetCannon.posX2 + spawnOffset[(corner << 1)]) >> 8);
								pointScratch[((corner << 1) + 1)] = ((targetCannon.posY2 + spawnOffset[((corner << 1) + 1)]) >> 8);
							}
							int x1 = GLLib.fixedToInt(box[0]);
							int x2 = GLLib.fixedToInt(box[2]);
							int y1 = GLLib.fixedToInt(box[1]);
							int y2 = GLLib.fixedToInt(box[3]);
							boolean bl2 = false;
							if (pointInPolygon(x1, y1, pointScratch))
								bl2 = true;

							if (pointInPolygon(x1, y2, pointScratch))
								bl2 = true;

							if (pointInPolygon(x2, y1, pointScratch))
								bl2 = true;

							if (pointInPolygon(x2, y2, pointScratch))
								bl2 = true;

							// Also tests the polygon corners inside the box, which catches a box
							// that encloses the polygon without any box corner falling inside it.
							for (int corner = 0; corner < 4; corner ++)
							{
								if (GameObject.containsPoint(GLLib.intToFixed(pointScratch[corner * 2]),
										GLLib.intToFixed(pointScratch[corner * 2 + 1])
										, box))
									bl2 = true;
							}

							if (bl2)
								ret_flags = -1;
						} else
						{
							targetCannon.updateBounds(0);
							if (intersects(box, targetCannon.hitBox))
							{
								StringBuffer stringbuffer = new StringBuffer("Enemy(Object id:+").append(targetCannon.group).append(") has collision!");
								GLLib.debugBreak();
								ret_flags = -1;
							}
						}

						break;
					}
				}
			}

			// Part types 5, 6 and 7 never block the player, matching the early exit above.
			if ((from == activePlayer)
					&& (ret_flags == 5 || ret_flags == 6 || ret_flags == 7))
				ret_flags = -2;

			// A solid hit ends the scan at once. Part hits keep scanning, so a later unit can
			// replace the result or a solid hit can override it.
			if (ret_flags == -1)
			{
				result = ret_flags;
				ret = targetCannon;
				break;
			}
			// other hits only count once every corner of the siege body is covered
			if (ret_flags != -2 && collisionFlags == 15)
			{
				result = ret_flags;
				ret = targetCannon;
			}
		}

		if (result == -2)
			targetCannon = null;
		else
			targetCannon = ret;
		return result;
	}

	private GameObject fireShell(int x, int y, int yOffset, int unused, int target)
	{
		GameObject shell = createProjectile(activePlayer, x, y, yOffset, 49, 31, 7, -3840);
		shell.addFlags(128);
		shell.timers[14] = target;
		Game.playSound(54);
		return shell;
	}

	private static GameObject createMarkerActor(int x, int y, int data4, int reserved3, int data6, int data9,
			int reserved6, int reserved7, int y2, int data14)
	{
		// Positions are stored as shorts in pixels, so the fixed-point values are shifted by 8.
		// For example, x = 5120 stores 20.
		GameObject marker = createActor(23,
				new short[]{23, 8001, (short) (x >> 8), (short) (y >> 8), (short) data4, -1, (short) data6, 0, 48,
				(short) data9, -1, -1, 0, (short) (y2 >> 8), (short) data14});
		marker.finishInit();
		return marker;
	}

	public static GameObject createActor(int type, short[] data)
	{
		GameObject actor = new GameObject();
		// If initialize throws, the exception is swallowed. The actor is still returned but is not
		// added to the in-game list.
		try
		{
			actor.initialize(type, data);
			addInGameActor(actor, -1);
		} catch (Exception e)
		{
		}
		return actor;
	}

	private GameObject createProjectile(GameObject owner, int x, int y, int yOffset, int data4, int data6, int data12, int data13)
	{
		short[] data = new short[14];
		data[0] = 8;
		data[1] = 6002;
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		data[4] = (short) data4;
		data[5] = -1;
		data[6] = (short) data6;
		data[7] = 0;
		data[8] = 864;
		// The low bit of data[8] carries the shooter's facing.
		if (isFlipped())
			data[8] |= 1;
		data[9] = (short) level;
		data[10] = stats[10];
		data[11] = -1;
		data[12] = (short) data12;
		data[13] = (short) data13;
		GameObject projectile = createActor(8, data);
		projectile.finishInit();
		projectile.owner = owner;
		projectile.partner = this;
		// timers is replaced with a fresh 16-slot array after finishInit.
		projectile.timers = new int[16];
		projectile.yOffset = yOffset;
		return projectile;
	}

	public static GameObject findTarget(GameObject from, int angle, boolean secondary)
	{
		return searchTarget(from, angle, secondary, false);
	}

	private static GameObject searchTarget(GameObject from, int angle, boolean secondary, boolean unitsOnly)
	{
		GameObject best;
		// With aimMode 0 and a kind-3 partner inside the player's range, the player gets no target
		// at all.
		if (from == activePlayer && aimMode == 0 && activePlayer.partner != null && activePlayer.partner.kind == 3
				&& intersects(activePlayer.rangeBox, activePlayer.partner.bounds))
		{
			best = null;
		} else
		{
			GameObject[] list;
			int count;
			if (secondary)
			{
				list = secondaryActors;
				count = secondaryActorCount;
			} else
			{
				list = enemies;
				count = enemyCount;
			}
			GameObject nearest = null;
			best = null;
			// Both start at 1280, but candidates must be within 800, so any accepted candidate
			// replaces them.
			int nearestDist = 1280;
			short direction = from.stats[10];
			int bestDist = 1280;
			for (int i = 0; i < count; i++)
			{
				GameObject actor = list[i];
				if (actor != from && actor.isFlagSet(2048) && !actor.isExcluded(false)
						&& (!unitsOnly || actor.isVehicle() || actor.isHeavyUnit() || actor.isSiegeUnit()))
				{
					// A priority target is returned at once, even if it was the last target.
					if (actor.isPriorityTarget())
						return actor;

					if (actor != from.lastTarget && (!actor.isVehicle() || actor.canBeTargeted() && !actor.hasState(55)))
					{
						if (angle == -1)
						{
							if (from == activePlayer)
							{
								// For the player, any actor whose range box overlaps the player's
								// range box is taken at once, ignoring distance and marking.
								actor.updateBounds(100);
								if (intersects(from.rangeBox, actor.rangeBox))
									return actor;
							}
							if (!from.canSee(actor) && !actor.isThreat() && !actor.isEngaged() && !actor.isFiring())
								continue;
						} else
						{
							// wrapAngle folds the difference, so rejecting 42..214 keeps a window
							// of about ±42 around the aim, and rejecting 85..171 keeps a wider
							// window.
							int angleDiff = GLLib.wrapAngle(angle - GLLib.atan2(actor.posX2 - from.posX2, actor.posY2 - from.posY2));
							// narrower cone when aiming up or down
							if (angle >= 32 && angle <= 96 || angle >= 160 && angle <= 224)
							{
								if (angleDiff > 42 && angleDiff < 214)
									continue;
							} else if (angleDiff > 85 && angleDiff < 171)
								continue;
						}
						// Heading mismatch adds half its size. For example, 600 away with a
						// heading difference of 100 scores 650.
						int dist = distance(from.posX2, from.posY2, actor.posX2, actor.posY2)
								+ GLLib.wrapAngle(direction - actor.stats[10]) * 50 / 100;
						if (dist <= 800 && (actor.kind != 10 || from != activePlayer
								|| (activePlayer.partner == null || activePlayer.partner.isFlagSet(262144) || activePlayer.partner.kind != 10) && actor.hasState(1)))
						{
							if (dist < nearestDist)
							{
								nearest = actor;
								nearestDist = dist;
							}
							boolean marked = actor.isFlagSet(8192);
							// Marked actors (8192) always beat unmarked ones. After that, only
							// marked actors, vehicles or important actors can win by being closer.
							if (marked && (best == null || !best.isFlagSet(8192)))
							{
								best = actor;
								bestDist = dist;
							} else if (dist < bestDist && (marked || actor.isVehicle() || actor.isImportant()))
							{
								best = actor;
								bestDist = dist;
							}
						}
					}
				}
			}
			// With no preferred candidate, falls back to the plain nearest one.
			if (best == null)
				best = nearest;
		}
		return best;
	}

	public static GameObject findNearestTarget(GameObject from, boolean secondary)
	{
		return searchTarget(from, -1, true, false);
	}

	public static GameObject findUnitTarget(GameObject from, boolean secondary, boolean unitsOnly)
	{
		return searchTarget(from, -1, true, true);
	}

	private static GameObject findById(GameObject[] list, int count, int id)
	{
		GameObject found = null;
		// Ids of zero or below never match. The scan stops at the first null slot.
		if (id > 0)
		{
			for (int i = 0; i < count; i++)
			{
				GameObject actor = list[i];
				if (actor == null)
					return found;
				if (actor.group == id)
					return actor;
			}
			return found;
		}
		return found;
	}

	private void applyHit(int power, int amount, int varA, int[] varB, int flag)
	{
		// Only the low three bits of flag are passed on.
		flag &= 7;
		adjustBox(power, amount, varA, varB, flag, true);
	}

	static void drawActor(SpriteSoundManager actor, int i,
			int k)
	{
		if (actor.getAnimation() == null)
			GLLib.debugBreak();

		if (actor.getSequence() >= 0)
		{
			boolean flag = false;
			// Render states are enabled only if they are not already set, and reset only when this
			// call set them, so states set by the caller survive.
			if (actor.getAlpha() != -1 && actor.getAlpha() != 100
					&& !GLLib.isRenderStateSet(18))
			{
				GLLib.enableRenderState(18);
				GLLib.setAlphaLevel(actor.getAlpha());
				flag = true;
			}
			if (actor.getTint() != -1 && !GLLib.isRenderStateSet(12))
			{
				GLLib.enableRenderState(12);
				GLLib.setRenderStateValue(12, 1, actor.getTint());
				flag = true;
			}
			if (actor.getTransform() != -1)
			{
				// The palette is swapped only for this paint and then restored.
				int l = actor.getAnimation().getCurrentPalette();
				actor.getAnimation().setPaletteIndex(actor.getTransform());
				actor.getAnimation().paintAt(GLLib.graphics, actor.getSequence(),
						actor.getFrame(), actor.posX, actor.posY, actor.extraFlags);
				actor.getAnimation().setPaletteIndex(l);
			} else
				actor.getAnimation().paintAt(GLLib.graphics, actor.getSequence(),
						actor.getFrame(), actor.posX, actor.posY, actor.extraFlags);
			if (flag)
				GLLib.resetRenderStates();
		}
	}

	private static void insertDrawActor(GameObject gameobject)
	{
		// Insertion sort keeps candidates ordered as they are added. Entries that do not sort
		// earlier stop the shift, so equal keys keep their insertion order.
		if (candidateCount < 499)
		{
			int k;
			for (k = candidateCount; k > 0; k--)
			{
				GameObject other = candidates[k - 1];
				if (Game.useDepthSort())
				{
					boolean flag;
					// Lower levels sort first. Within a level, a larger yOffset sorts earlier.
					if (gameobject.level == other.level)
						flag = gameobject.yOffset > other.yOffset;
					else
						flag = gameobject.level < other.level;
					if (!flag)
						break;
				} else
				{
					boolean flag1;
					if (gameobject.level < other.level)
						flag1 = true;
					else if (gameobject.level <= other.level)
						flag1 = getSortKey(gameobject) < getSortKey(other);
					else
						flag1 = false;
					if (!flag1)
						break;
				}
				candidates[k] = candidates[k - 1];
			}

			candidates[k] = gameobject;
			candidateCount++;
		} else
			GLLib.logError("TheDrawActorList is small:500");
	}

	static void addInGameActor(GameObject gameobject, int i)
	{
		if (enemyCount >= 2999)
			GLLib.logError("TheInGameActorList is small:3000");
		else if (i >= 0)
		{
			enemies[enemyCount++] = enemies[i];
			enemies[i] = gameobject;
		} else
			enemies[enemyCount++] = gameobject;
	}

	private void spawnGroup(boolean absolute, Sprite sprite, int seq, int dir)
	{
		addFlags(64);
		int modIdx = sprite.getFrameModuleAt(seq, 0);
		int num = sprite.getFrameCount(modIdx);
		// One child per frame in the module, so num can be zero and leave an empty array.
		children = new GameObject[num];
		for (int i = 0; i < num; i++)
		{
			children[i] = createEffect(4, 0, 0, 46, -1, 0, level, 100);
			children[i].timers = new int[16];
			int sx = sprite.getCharAdvance(modIdx, i) << 8;
			int sy = sprite.getCharAdvanceY(modIdx, i) << 8;
			children[i].partner = this;
			if (absolute)
			{
				children[i].timers[5] = posX2 + sx;
				children[i].timers[6] = posY2 + sy;
			} else if (partner == null)
			{
				children[i].timers[3] = posX2 + sx;
				children[i].timers[4] = posY2 + sy;
			} else
			{
				int[] offset = new int[2];
				short bulletKind = stats[12];
				Sprite animation = getAnimation();
				int partModIdx = animation.getFrameModuleAt(bulletKind, 0);
				int frameIdx = GLLib.randomRange(0, animation.getFrameCount(partModIdx));
				offset[0] = animation.getCharAdvance(partModIdx, frameIdx) << 8;
				offset[1] = animation.getCharAdvanceY(partModIdx, frameIdx) << 8;
				children[i].timers[3] = posX2 + offset[0];
				children[i].timers[4] = posY2 + offset[1];
				children[i].timers[7] = partner.posX2 + sx;
				children[i].timers[8] = partner.posY2 + sy;
			}
			int action = sprite.getModuleIndexAt(modIdx, i);
			// Actions 0-2, 3-5 and 6-8 select sequences 0, 1 and 2 with timers[2] of 0, 5 and 10.
			// Other actions leave both unset.
			if (action >= 6 && action <= 8)
			{
				children[i].setSequence(2, -1);
				children[i].timers[2] = 10;
			} else if (action >= 3 && action <= 5)
			{
				children[i].setSequence(1, -1);
				children[i].timers[2] = 5;
			} else if (action >= 0 && action <= 2)
			{
				children[i].setSequence(0, -1);
				children[i].timers[2] = 0;
			}
			children[i].timers[0] = action;
			children[i].timers[1] = dir;
		}

		// spread the first pieces evenly over the four quadrants, the rest at random
		int total = num / 4;
		int angleStep = 360 / 4;
		int curParts = 0;
		int cIdx = 0;
		for (int i = 0; i < num; i++)
		{
			// 40960..51200 in fixed point is 160..200 pixels.
			int distance = GLLib.randomRange(40960, 51200);
			int bulletRotCurve = distance;
			children[i].timers[12] = bulletRotCurve;
			int angle;
			if (cIdx < 4)
			{
				angle = GLLib.randomRange(cIdx * angleStep, cIdx * angleStep + angleStep);
				curParts++;
				if (curParts >= total)
				{
					curParts = 0;
					cIdx++;
				}
			} else
			{
				angle = GLLib.randomRange(0, 360);
			}
			int cos = (GLLib.cos(GLLib.degreesToAngle(angle)) * bulletRotCurve) >> 8;
			int sin = (bulletRotCurve * GLLib.sin(GLLib.degreesToAngle(angle))) >> 8;
			if (!absolute)
				if (children[i].timers[1] >= 3 && children[i].timers[1] <= 18)
				{
					int[] offset = new int[2];
					// Directions 3-10 and 11-18 pick aim offset 0-7 and collapse the direction to
					// 0 or 1, which then selects the lookupTable branch below.
					if (children[i].timers[1] >= 3 && children[i].timers[1] <= 10)
					{
						offset = getAimOffset(children[i].timers[1] - 3);
						children[i].timers[1] = 0;
					} else if (children[i].timers[1] >= 11 && children[i].timers[1] <= 18)
					{
						offset = getAimOffset(children[i].timers[1] - 11);
						children[i].timers[1] = 1;
					}
					children[i].timers[5] = offset[0];
					children[i].timers[6] = offset[1];
				} else
				{
					children[i].timers[5] = posX2 + cos;
					children[i].timers[6] = posY2 + sin;
				}
			else if (children[i].timers[1] >= 3 && children[i].timers[1] <= 18)
			{
				int[] offset = new int[2];
				if (children[i].timers[1] >= 3 && children[i].timers[1] <= 10)
				{
					offset = getAimOffset(children[i].timers[1] - 3);
					children[i].timers[1] = 0;
				} else if (children[i].timers[1] >= 11 && children[i].timers[1] <= 18)
				{
					offset = getAimOffset(children[i].timers[1] - 11);
					children[i].timers[1] = 1;
				}
				children[i].timers[3] = offset[0];
				children[i].timers[4] = offset[1];
			} else
			{
				children[i].timers[3] = posX2 + cos;
				children[i].timers[4] = posY2 + sin;
			}
			children[i].setPosition2(children[i].timers[3], children[i].timers[4]);
			children[i].moveBy(10);
			if (children[i].timers[1] == 0)
				children[i].timers[13] = lookupTable(children[i].timers[1], children[i].timers[0]);
			else if (children[i].timers[1] == 1)
			{
				children[i].timers[13] = 0;
				children[i].timers[14] = lookupTable(children[i].timers[1], children[i].timers[0]);
			} else if (children[i].timers[1] == 2)
			{
				children[i].timers[14] = lookupTable(children[i].timers[1], children[i].timers[0]);
				children[i].timers[13] = angle * i;
				children[i].timers[15] = children[i].timers[12] / children[i].timers[14];
			}
		}
	}

	private static void intersectRect(int[] box1, int[] box2, int[] result)
	{
		if (!intersects(box1, box2))
			clearRect(result);
		else
		{
			result[0] = box1[0] > box2[0] ? box1[0] : box2[0];
			result[2] = box1[2] < box2[2] ? box1[2] : box2[2];
			result[1] = box1[1] > box2[1] ? box1[1] : box2[1];
			result[3] = box1[3] < box2[3] ? box1[3] : box2[3];
			// Boxes that only touch along an edge produce an empty result.
			if (result[0] == result[2] || result[1] == result[3])
				clearRect(result);
		}
	}

	private static void releaseAll(GameObject[] actors)
	{
		if (actors != null)
		{
			int i = actors.length;
			for (int j = 0; j < i; j++)
			{
				if (actors[j] != null)
				{
					actors[j].release();
					// Slots are nulled so a second call does not release the same actor again.
					actors[j] = null;
				}
			}
		}
	}
}
