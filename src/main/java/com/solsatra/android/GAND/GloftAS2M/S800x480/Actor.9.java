package com.solsatra.android.GAND.GloftAS2M.S800x480;

// Game entity. Players, enemies, bosses, effects and other runtime objects are instances of this class.
class Actor extends SpriteSoundManager implements LayoutConstants {

	static int unitCount;
	static int ssCount;
	static Player player;
	static Actor[] units;
	static Actor[] activeTargetActors;
	int[] bounds = new int[4];
	int[] hitBox = new int[4];
	int[] attackBox = new int[4];
	int[] bodyBox = new int[4];
	public ObjectDef waypoint = null;
	short[] stats;
	int[] timers;
	int kind;
	int health;
	int state;
	int phase;
	Actor owner;
	SpriteSoundManager aura;
	SpriteSoundManager overlay;
	int cooldown;
	int alertFlag;
	Actor partner;
	int level;
	int posX2;
	int posY2;
	int yOffset;
	int velX;
	int velY;
	int accel;
	boolean active;
	public static int[] spawnOffset;
	static boolean loadingFlag;

	private void updateMovement() {
		boolean z;
		if ( this.stats[ 12 ] != 6 && 
				(this.hasFlag( 1 ) || this.hasFlag( 2 )) ) {
			boolean updateEnemies = false;
			if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
				this.updateBounds( 0 );
				this.updateBounds( 100 );
				// The boxes must overlap, and the vertical spans must also overlap after the
				// player's yOffset is taken off. This stops a raised player from being hit.
				z = intersects( player.bodyBox, this.hitBox )
						&& this.bodyBox[ 1 ] <= player.bodyBox[ 3 ]
								- player.yOffset
						&& this.bodyBox[ 3 ] >= player.bodyBox[ 1 ]
								- player.yOffset;
				for ( int i = 0; i < ssCount; i++ ) {
					if ( activeTargetActors[ i ].isVehicle()
							&& !activeTargetActors[ i ].hasFlag( 10 )
							&& !activeTargetActors[ i ].hasFlag( 55 )
							&& !activeTargetActors[ i ].canInteract( false )
							&& !activeTargetActors[ i ].isGroupUnit()
							&& intersects( activeTargetActors[ i ].bodyBox,
									this.hitBox )
							&& !activeTargetActors[ i ].hasFlag( 28 )
							&& !activeTargetActors[ i ].hasFlag( 33 )
							&& !activeTargetActors[ i ].hasFlag( 22 )
							&& !activeTargetActors[ i ].hasFlag( 29 )
							&& !activeTargetActors[ i ].hasFlag( 30 )
							&& !activeTargetActors[ i ].hasFlag( 31 )
							&& activeTargetActors[ i ].canBeTargeted() ) {
						activeTargetActors[ i ].tryCollect( 150 );
						updateEnemies = true;
					}
				}
			} else {
				// The shift applies to the width, because `-` binds tighter than `>>`, and `>>`
				// binds tighter than `<=`. Type 1 therefore uses a circular test whose radius is
				// the width shifted right by 9. For example, a width of 5120 gives a radius of 10.
				z = this.stats[ 12 ] == 1 ? distance( player.posX2,
						player.posY2, this.posX2, this.posY2 ) <= this.bounds[ 2 ]
						- this.bounds[ 0 ] >> 9
						: intersects( player.hitBox, this.bounds );
			}
			if ( z || updateEnemies ) {
				if ( this.stats[ 12 ] != 4 ) {
					if ( this.stats[ 12 ] <= 1 && Player.pickupTimer <= 0 )
						Game.playSound( 70 );
					this.moveBy( 3 );
					if ( this.stats[ 12 ] == 5 )
						this.stats[ 13 ] = 0;
					else if ( this.stats[ 13 ] != -1 ) {
						Actor effect = createEffect( 1,
								0,
								0,
								35,
								-1,
								this.stats[ 13 ],
								this.level,
								100 );
						effect.setSequenceWithReset( this.stats[ 13 ], 1, true );
						effect.setPosition2( this.posX2, this.posY2 );
					} else
						this.setSequence( this.getSequence() + 1, 1 );
				}
				if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
					if ( z )
						player.takeDamage( 150, this );
					this.notifyOwner( 7, this );
				} else {
					if ( this.stats[ 12 ] <= 1 && player.isBusy()
							&& Player.pickupTimer > 0 )
						Player.pickupTimer = 16;
					player.takeDamage( 200, this );
				}
				// After a hit, the state machine below is skipped for this frame.
				return;
			}
		}
		switch ( this.state ) {
		case 0:
			if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
				if ( this.isEnded() ) {
					this.moveBy( 1 );
					this.setSequence( 10, -1 );
				}
			} else
				this.moveBy( 1 );
			break;
		case 1:
			if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
				this.updateBounds( 2 );
				if ( intersects( Game.screenRect, this.bounds ) ) {
					if ( this.alertFlag == 0 ) {
						Game.playLoopingSound( 36, 0 );
						this.alertFlag = 1;
					}
				} else {
					this.alertFlag = 0;
					if ( !this.isBlockedByGuard() )
						Game.stopSound( 36 );
				}
			}
			// waypoint.offsetX is a wait counter. Movement starts only once it reaches 0.
			if ( this.waypoint != null && this.waypoint.offsetX > 0 ) {
				ObjectDef wp = this.waypoint;
				wp.offsetX--;
				break;
			}
			if ( this.waypoint != null ) {
				this.moveTowards( this.waypoint.posX,
						this.waypoint.posY,
						GLLib.intToFixed( this.waypoint.hitX ) );
				this.moveBy( 2 );
			}
			// This branch needs timers to hold at least one slot. The type 5 enemies spawned by
			// updateChase get it filled from stats[15].
			if ( this.stats[ 12 ] == 5 && this.waypoint == null ) {
				int[] timers = this.timers;
				int i = 0;
				timers[ i ]--;
				if ( this.timers[ 0 ] <= 0 ) {
					this.moveBy( 3 );
					this.setSequence( this.getSequence() + 1, 1 );
				}
			}
			break;
		case 2:
			// distance from the current position to the waypoint
			int dx = this.posX2 - this.waypoint.posX;
			int dy = this.posY2 - this.waypoint.posY;
			int dxUnits = GLLib.fixedToInt( dx ) * GLLib.fixedToInt( dx );
			int dyUnits = GLLib.fixedToInt( dy ) * GLLib.fixedToInt( dy );
			int currentAWDistance = GLLib.sqrt( dxUnits + dyUnits );
			if ( currentAWDistance <= this.waypoint.hitX ) {
				if ( this.stats[ 12 ] == 5 ) {
					int[] timers = this.timers;
					int i = 0;
					timers[ i ]--;
					if ( this.timers[ 0 ] <= 0 ) {
						this.moveBy( 3 );
						this.setSequence( this.getSequence() + 1, 1 );
						break;
					}
				}
				this.setPosition2( this.waypoint.posX, this.waypoint.posY );
				// The next waypoint is taken without checking entryId. State 2 then reads the
				// returned entry on the next update.
				this.waypoint = ObjectDef
						.findEntry( this.waypoint.entryId );
				this.stopMovement();
				this.moveBy( 1 );
			} else
				this.updatePosition();
			break;
		case 3:
			// The death animation was handed to a separate effect, so this actor can go at once.
			// Otherwise it waits for its own advanced sequence to end.
			if ( this.stats[ 13 ] != -1 ) {
				this.release();
				break;
			}
			if ( this.isEnded() )
				this.release();
			break;
		}
	}

	private void updateAttack() {
		// The cooldown stops at -1, so the `> 0` tests below see it as expired.
		if ( this.cooldown >= 0 )
			this.cooldown--;
		this.updateBounds( 2 );
		switch ( this.state ) {
		case 0:
			if ( this.waypoint == null ) {
				// The first target is the player's position at this moment, not a moving one.
				this.waypoint = new ObjectDef( player.posX2, player.posY2 );
				this.waypoint.hitX = GLLib.fixedToInt( 5120 );
				this.waypoint.flags = player.stats[ 10 ];
			}
			this.addFlags( 192 );
			this.moveBy( 2 );
			if ( this.stats[ 12 ] == 9 )
				Game.playSound( 49 );
			break;
		case 2:
			// Death is checked before any collision, so a dead unit scores and spawns its effect
			// only once.
			if ( this.health <= 0 ) {
				Player.incrementCounter( 20 );
				Player.incrementCounter( 23 );
				this.moveBy( 3 );
				if ( this.stats[ 12 ] == 7 )
					Player.addToCounter( 4, 10 );
				else if ( this.stats[ 12 ] == 9 )
					Player.addToCounter( 4, 50 );
				if ( this.stats[ 12 ] == 10 )
					Game.playSound( 80 );
				else
					Game.playSoundWithOptions( 70, 1, 0, 21 );
				if ( this.stats[ 13 ] != -1 ) {
					Actor effect = createEffect( 1,
							0,
							0,
							35,
							-1,
							this.stats[ 13 ],
							this.level,
							100 );
					effect.setSequenceWithReset( this.stats[ 13 ], 1, true );
					effect.setPosition2( this.posX2, this.posY2 );
					// partner keeps the death effect so that state 3 can wait for it to end.
					this.partner = effect;
				} else
					this.setSequence( this.getSequence() + 1, 1 );
				break;
			}
			if ( this.stats[ 12 ] == 7 || this.stats[ 12 ] == 10 ) {
				this.updateBounds( 2 );
				if ( this.isAreaClear( this.posX2, this.posY2 )
						&& this.alertFlag == 0 ) {
					Game.playLoopingSound( 36, 0 );
					this.alertFlag = 1;
				}
			}
			for ( int i = 0; i < unitCount; i++ ) {
				if ( units[ i ] != null ) {
					if ( units[ i ].kind == 8 ) {
						units[ i ].updateBounds( 2 );
						if ( intersects( this.bounds, units[ i ].bounds ) ) {
							// Each overlapping kind 8 unit takes 20 health and is released, so the
							// same unit never hits twice.
							if ( this.health > 0 )
								this.health -= 20;
							if ( this.health > 0 )
								if ( this.stats[ 12 ] == 9 ) {
									Game.playSound( 72 );
									Game.playSound( 78 );
								} else if ( this.stats[ 12 ] == 7 )
									Game.playSound( 72 );
								else if ( this.stats[ 12 ] == 10 )
									Game.playSound( 75 );
							// For type 9, this cooldown halves the approach speed for the next 15
							// updates (see the hitX*50/100 branch).
							this.cooldown = 15;
							units[ i ].release();
						}
					} else if ( units[ i ] == player
							&& this.stats[ 12 ] != 10 ) {
						units[ i ].updateBounds( 2 );
						this.updateBounds( 2 );
						if ( intersects( this.bounds, units[ i ].bounds ) ) {
							// Damage by type is 7 → 50, 8 → 30, and 9 or 10 → 100. Any other type
							// deals 0.
							int i1 = 0;
							switch ( this.stats[ 12 ] ) {
							case 7:
								i1 = 50;
								break;
							case 8:
								i1 = 30;
								break;
							case 9:
							case 10:
								i1 = 100;
								break;
							}
							player.takeDamage( i1, this );
							this.moveBy( 3 );
							Game.playSoundWithOptions( 70, 1, 0, 21 );
							if ( this.stats[ 13 ] != -1 ) {
								Actor effect = createEffect( 1,
										0,
										0,
										35,
										-1,
										this.stats[ 13 ],
										this.level,
										100 );
								effect.setSequenceWithReset( this.stats[ 13 ],
										1,
										true );
								effect.setPosition2( this.posX2, this.posY2 );
								this.partner = effect;
							}
						}
					}
				}
			}
			// This reads the waypoint set in state 0, so it must not be null here.
			if ( distance( this.posX2,
					this.posY2,
					this.waypoint.posX,
					this.waypoint.posY ) <= this.waypoint.hitX ) {
				this.setPosition2( this.waypoint.posX, this.waypoint.posY );
				if ( this.waypoint != null && this.waypoint.offsetX > 0 ) {
					// The wait countdown pauses while Player.isWaitBlocked holds for this actor.
					if ( !Player.isWaitBlocked( this ) ) {
						ObjectDef wp = this.waypoint;
						wp.offsetX--;
					}
					break;
				} else if ( this.waypoint.entryId != -1 )
					this.waypoint = ObjectDef
							.findEntry( this.waypoint.entryId );
				else if ( this.stats[ 12 ] == 10 )
					this.release();
				else {
					// At the end of the path, the actor retargets the player's current position
					// but keeps the old speed.
					int hitX1 = this.waypoint.hitX;
					this.waypoint = new ObjectDef( player.posX2, player.posY2 );
					this.waypoint.hitX = hitX1;
					this.waypoint.flags = player.stats[ 10 ];
				}
			} else {
				// At half speed, a hitX of 20 becomes 10.
				if ( this.cooldown > 0 && this.stats[ 12 ] == 9 )
					this.moveTowards( this.waypoint.posX,
							this.waypoint.posY,
							GLLib.intToFixed( this.waypoint.hitX * 50 / 100 ) );
				else
					this.moveTowards( this.waypoint.posX,
							this.waypoint.posY,
							GLLib.intToFixed( this.waypoint.hitX ) );
			}
			this.updatePosition();
			this.stopMovement();
			break;
		case 3:
			// Type 8 deals 30 per update to every kind 29 unit inside the death effect's attack
			// box, for as long as that effect lives.
			if ( this.stats[ 12 ] == 8 ) {
				for ( int i = 0; i < unitCount; i++ ) {
					if ( units[ i ] == null || units[ i ].kind != 29 )
						continue;
					units[ i ].updateBounds( 2 );
					this.partner.updateBounds( 1 );
					if ( this.intersects( this.partner.attackBox,
							units[ i ].bounds ) )
						units[ i ].health -= 30;
				}
			} else if ( this.stats[ 12 ] != 10 )
				this.release();
			// The actor is released once the partner effect ends. With no effect (stats[13] ==
			// -1), it waits for its own sequence, and type 10 then drops its bonuses first.
			if ( this.partner == null || !this.partner.isEnded() ) {
				if ( this.stats[ 13 ] != -1 || !this.isEnded() )
					break;
				if ( this.stats[ 12 ] == 10 ) {
					spawnBonus( 0,
							this.posX2,
							this.posY2,
							5,
							this.stats[ 10 ],
							true );
					spawnBonus( 3,
							this.posX2,
							this.posY2,
							1,
							this.stats[ 10 ],
							true );
				}
			}
			this.release();
			break;
		}
	}

	private void updateSpawn() {
		this.updateBounds( 2 );
		this.updateBounds( 1 );
		switch ( this.state ) {
		case 0:
			this.addFlags( 192 );
			// The actor starts 2560 past the right edge of the view.
			this.posX2 = Game.cameraX + Game.viewWidth + 2560;
			this.moveBy( 2 );
			break;
		case 2:
			// stats[11] is shifted into the same fixed-point scale as the positions.
			this.velX = this.stats[ 11 ] << 8;
			this.updatePosition();
			this.stopMovement();
			for ( int i = 0; i < unitCount; i++ ) {
				// Only kind 30 units at or left of this actor are checked.
				if ( units[ i ] == null || units[ i ].kind != 30
						|| units[ i ].posX2 > this.posX2 )
					continue;
				units[ i ].updateBounds( 0 );
				if ( this.intersects( this.attackBox, units[ i ].hitBox ) ) {
					this.partner = units[ i ];
					this.moveBy( 8 );
					this.setSequence( this.getSequence() + 1, 1 );
					this.partner.setFrame( 1, 0 );
					// A fresh timers array holds the offset from the partner. States 7 and 8
					// reapply it every update so the actor stays attached.
					this.timers = new int[ 2 ];
					this.timers[ 0 ] = spawnOffset[ 0 ];
					this.timers[ 1 ] = spawnOffset[ 1 ];
					this.partner.setSequence( this.partner.getSequence() + 1,
							1 );
					break;
				}
			}
			break;
		case 3:
			if ( this.isEnded() )
				this.release();
			break;
		case 7:
			this.setPosition2( this.partner.posX2 + this.timers[ 0 ],
					this.partner.posY2 + this.timers[ 1 ] );
			if ( this.isEnded() ) {
				this.partner.moveBy( 2 );
				this.partner.setSequence( this.partner.getSequence() + 2, 1 );
				// If the partner held the player and has died, the player is freed.
				if ( player.owner == this.partner
						&& this.partner.health <= 0 ) {
					player.moveBy( 54 );
					player.owner = null;
				}
				this.moveBy( 3 );
				Actor effect = createEffect( 1,
						0,
						0,
						35,
						-1,
						3,
						player.level + 1,
						100 );
				effect.setSequenceWithReset( effect.getSequence(), 1, true );
				effect.setPosition2( this.partner.posX2 + this.timers[ 0 ],
						this.partner.posY2 + this.timers[ 1 ] );
				Game.playSound( 70 );
			}
			break;
		case 8:
			this.setPosition2( this.partner.posX2 + this.timers[ 0 ],
					this.partner.posY2 + this.timers[ 1 ] );
			if ( this.isEnded() ) {
				Game.playSound( 72 );
				this.moveBy( 7 );
				this.setSequence( this.getSequence() + 1, 1 );
			}
			break;
		}
	}

	private void updateBoss() {
		this.updateBounds( 2 );
		this.updateBounds( 1 );
		switch ( this.state ) {
		case 0:
			if ( this.isEnded() ) {
				Game.playSound( 48 );
				this.moveBy( 1 );
				this.setSequence( this.stats[ 6 ] + 1, -1 );
			}
			break;
		case 1:
			int[] timers = this.timers;
			int i = 0;
			timers[ i ]--;
			if ( this.timers[ 0 ] <= 0 ) {
				this.moveBy( 2 );
				this.setSequence( this.stats[ 6 ] + 2, -1 );
				// timers[1] rises by 256 each update in state 2, so starting from -7680 it reaches
				// 0 after 30 updates.
				this.timers[ 1 ] = -7680;
				if ( this.partner != null && this.partner.isDefenseBuilding() )
					this.partner.playEffect( 106, true, 3 );
				Game.playLoopingSound( 61, 0 );
				Actor effect = createEffect( 6,
						0,
						0,
						43,
						-1,
						59,
						49,
						100 );
				effect.setPosition2( player.posX2, player.posY2 );
				effect.clearFlags( 128 );
				effect.addFlags( 32 );
				this.partner = effect;
			}
			break;
		case 2:
			// The marker follows the player while timers[1] is still negative.
			if ( this.timers[ 1 ] < 0 )
				this.partner.setPosition2( player.posX2, player.posY2 );
			// This is true on exactly one update, the last one before timers[1] turns
			// non-negative. The landing point is locked there into timers[3] and timers[4], so
			// timers needs at least 5 slots.
			if ( this.timers[ 1 ] < 0 && this.timers[ 1 ] + 256 >= 0 ) {
				this.timers[ 3 ] = player.posX2;
				this.timers[ 4 ] = player.posY2;
				this.partner.setSequence( 60, -1 );
				this.setPosition2( this.timers[ 3 ], this.posY2 );
				this.stats[ 10 ] = 100;
			}
			int[] timerValues = this.timers;
			int slot = 1;
			timerValues[ slot ] += 256;
			this.setOrder( 0, this.timers[ 1 ], 0 );
			this.updatePosition();
			this.stopMovement();
			// On the way down, once the actor passes the locked Y, it snaps to the landing point.
			if ( this.timers[ 1 ] > 0
					&& this.posY2 > this.timers[ 4 ] ) {
				this.setPosition2( this.timers[ 3 ], this.timers[ 4 ] );
				this.moveBy( 5 );
				this.setSequence( this.stats[ 6 ] + 4, 1 );
				Game.stopSound( 61 );
			}
			if ( intersects( this.bounds, player.hitBox ) ) {
				player.takeDamage( 100, this );
				this.moveBy( 4 );
				this.setSequence( this.stats[ 6 ] + 3, 1 );
				this.active = true;
				Game.stopSound( 61 );
			}
			break;
		case 3: {
			this.updateBounds( 1 );
			for ( int k = 0; k < ssCount; k++ ) {
				if ( activeTargetActors[ k ].isVehicle()
						&& !activeTargetActors[ k ].hasFlag( 55 )
						&& !activeTargetActors[ k ].canInteract( false )
						&& !activeTargetActors[ k ].isGroupUnit()
						&& intersects( activeTargetActors[ k ].hitBox,
								this.attackBox ) ) {
					if ( activeTargetActors[ k ].isVehicleMoving() )
						activeTargetActors[ k ].health = getSubtype( activeTargetActors[ k ] );
					else {
						activeTargetActors[ k ]
								.tryCollect( getSubtype( activeTargetActors[ k ] ) );
					}
				}
			}
			if ( intersects( player.hitBox, this.attackBox ) ) {
				if ( !isCinematicActive() && !isPlayerInvulnerable()
						&& !isPlayerCaptured() ) {
					short[] data = new short[ 14 ];
					data[ 0 ] = 110;
					int spawnX = player.posX2;
					int spawnY = player.posY2;
					// move the spawn point to a free neighbouring spot
					if ( this.isPositionBlocked( player.posX2, player.posY2, 0 ) ) {
						player.updateBounds( 1 );
						if ( !this.isPositionBlocked( spawnX, spawnY - 7680, 0 ) )
							spawnY -= 7680;
						else if ( !this.isPositionBlocked( spawnX, spawnY + 7680, 0 ) )
							spawnY += 7680;
						else if ( !this.isPositionBlocked( spawnX - 7680, spawnY, 0 ) )
							spawnX -= 7680;
						else if ( !this.isPositionBlocked( spawnX + 7680, spawnY, 0 ) )
							spawnX += 7680;
					}
					// data stores positions shifted right by 8 into shorts. fromData reads this
					// 14-slot layout.
					data[ 2 ] = (short) (spawnX >> 8);
					data[ 3 ] = (short) (spawnY >> 8);
					data[ 4 ] = 16;
					data[ 5 ] = -1;
					data[ 7 ] = 0;
					data[ 8 ] = 2104;
					data[ 9 ] = (short) player.level;
					data[ 10 ] = this.stats[ 10 ];
					data[ 11 ] = -1;
					data[ 13 ] = (short) GLLib.randomRange( 0, 3 );
					data[ 12 ] = 500;
					Actor spawnedChild = fromData( 110, data );
					spawnedChild.initState();
					spawnedChild.refreshQuest();
				}
				// Damage is dealt whether or not a child was spawned.
				player.takeDamage( 200, this );
			}
			if ( this.isEnded() ) {
				Game.stopSound( 61 );
				Game.playSound( 70 );
				// The partner is released and cleared before this actor is released.
				this.partner.release();
				this.partner = null;
				this.release();
				createEffect( 1,
						this.posX2,
						this.posY2,
						35,
						-1,
						1,
						this.level,
						100 );
			}
			break;
		}
		case 4:
			this.partner.clearFlags( 48 );
			this.updateHeading();
			this.updatePosition();
			this.stopMovement();
			if ( this.isEnded() ) {
				this.moveBy( 6 );
				this.setSequence( this.stats[ 6 ] + 5, 1 );
				Game.playSound( 55 );
			}
			break;
		case 5:
			if ( this.isEnded() ) {
				this.moveBy( 6 );
				this.setSequence( this.stats[ 6 ] + 5, 1 );
				this.partner.clearFlags( 48 );
				Game.playSound( 55 );
			}
			break;
		case 6:
			if ( this.getSequence() == this.stats[ 6 ] + 5 && this.isEnded() )
				this.setSequence( this.stats[ 6 ] + 6, -1 );
			break;
		}
		// The leader flag releases the actor whatever its state.
		if ( this.hasLeaderFlag() )
			this.release();
	}

	private void updateChase() {
		// Clearing the flag outside the clear area lets sound 61 play again on re-entry.
		if ( !this.isAreaClear( this.posX2, this.posY2 ) )
			this.alertFlag = 0;
		switch ( this.state ) {
		case 0:
			if ( this.isAreaClear( this.posX2, this.posY2 )
					&& this.alertFlag == 0 ) {
				Game.playSound( 61 );
				this.alertFlag = 1;
			}
			this.moveBy( 1 );
			this.setSequence( this.stats[ 6 ] + 1, 1 );
			break;
		case 1:
			if ( this.isAreaClear( this.posX2, this.posY2 )
					&& this.alertFlag == 0 ) {
				Game.playSound( 61 );
				this.alertFlag = 1;
			}
			if ( this.isEnded() ) {
				this.moveBy( 3 );
				this.setSequence( this.stats[ 6 ] + 2, 1 );
			}
			break;
		case 2:
			// Only type 1 counts down. Other types stay in state 2.
			if ( this.stats[ 12 ] == 1 ) {
				int[] timers = this.timers;
				int i = 0;
				timers[ i ]--;
				if ( this.timers[ 0 ] < 0
						&& this.getSequence() == this.stats[ 6 ] + 3 )
					this.setSequence( this.stats[ 6 ] + 4, 1 );
				else if ( this.timers[ 0 ] < 0 && this.isEnded()
						&& this.getSequence() == this.stats[ 6 ] + 4 )
					this.setSequence( this.stats[ 6 ], -1 );
				int[] timerValues = this.timers;
				int slot = 1;
				timerValues[ slot ]--;
				if ( this.timers[ 1 ] < 0 ) {
					if ( this.isAreaClear( this.posX2, this.posY2 )
							&& this.alertFlag == 0 ) {
						Game.playSound( 61 );
						this.alertFlag = 1;
					}
					this.moveBy( 1 );
					this.setSequence( this.stats[ 6 ] + 1, 1 );
				}
			}
			break;
		case 3:
			if ( this.isEnded() ) {
				this.moveBy( 2 );
				this.alertFlag = 0;
				this.setSequence( this.stats[ 6 ] + 3, -1 );
				// timers must hold at least 2 slots.
				this.timers[ 0 ] = 5;
				Actor enemy = fromData( 29,
						new short[] { 29, 0, (short)(this.posX2 >> 8),
								(short)(this.posY2 >> 8), 49, -1, 8, -1, 960,
								(short)player.level, this.stats[ 10 ],
								this.stats[ 13 ],
								this.stats[ 12 ] == 1 ? (short) 5 : (short) 4,
								-1 } );
				enemy.initState();
				enemy.setSequenceWithReset( 8, 1, true );
				if ( this.stats[ 12 ] == 1 ) {
					enemy.timers = new int[ 1 ];
					enemy.timers[ 0 ] = this.stats[ 15 ];
				}
				this.timers[ 1 ] = this.stats[ 14 ];
				if ( this.hasFlag2( 16384 ) )
					enemy.setSequenceWithReset( 9, 1, true );
			}
			break;
		}
	}

	private void updateReturn() {
		this.updateBounds( 1 );
		this.updateBounds( 100 );
		switch ( this.state ) {
		case 0:
			if ( this.isEnded() )
				this.setSequence( this.getSequence() - 1, -1 );
			break;
		case 1:
			if ( this.isEnded() )
				this.setSequence( this.getSequence() - 1, -1 );
			if ( this.waypoint != null ) {
				if ( this.waypoint.offsetX > 0 ) {
					ObjectDef wp = this.waypoint;
					wp.offsetX--;
				} else if ( distance( this.posX2,
						this.posY2,
						this.waypoint.posX,
						this.waypoint.posY ) < this.waypoint.hitX
						|| (this.velX > 0 && this.posX2 > this.waypoint.posX)
						|| (this.velY > 0 && this.posY2 > this.waypoint.posY)
						|| (this.velX < 0 && this.posX2 < this.waypoint.posX)
						|| (this.velY < 0 && this.posY2 < this.waypoint.posY)) {
					this.setPosition2( this.waypoint.posX,
							this.waypoint.posY );
					// An entryId of -1 ends the path.
					if ( this.waypoint.entryId != -1 ) {
						this.waypoint = ObjectDef
								.findEntry( this.waypoint.entryId );
						this.moveTowards( this.waypoint.posX,
								this.waypoint.posY,
								GLLib.intToFixed( this.waypoint.hitX ) );
					} else {
						this.waypoint = null;
						this.stopMovement();
					}
				} else
					this.updatePosition();
			} else
				this.moveBy( 0 );
			break;
		case 2:
			if ( this.isEnded() ) {
				// The first end of the sequence zeroes health and plays the next sequence. The
				// second end moves on to state 3.
				if ( this.health > 0 ) {
					this.health = 0;
					this.setSequence( this.getSequence() + 1, -1 );
					this.moveBy( 1 );
				} else
					this.moveBy( 3 );
			}
			break;
		case 3:
			this.release();
			break;
		}
	}

	private boolean isLoadingActive() {
		// During a freeze, only kind 7001 actors with a real type skip this. The others report
		// loadingFlag.
		if ( Game.isFreezeActive() && (this.kind != 7001 || this.stats[ 12 ] == -1) ) {
			// Kind 18 with a non-zero phase has its accel zeroed, and false is returned, while
			// loading is on.
			if ( loadingFlag && this.kind == 18 && this.phase != 0 )
				this.accel = 0;
			else {
				// Kind 18 takes its partner's accel when it has none of its own.
				if ( this.kind == 18 && this.accel == 0
						&& this.partner != null )
					this.accel = this.partner.accel;
				return loadingFlag;
			}
		}
		return false;
	}

	private boolean isNearPlayer() {
		this.updateBounds( 1 );
		// Both the layer gap test and the box overlap must pass.
		return (GLLib.abs( this.yOffset - player.yOffset ) < 1536
				&& intersects( this.attackBox, player.hitBox ));
	}

	private void updateIntro() {
		this.updateBounds( 0 );
		this.updateBounds( 1 );
		switch ( this.state ) {
		case 0:
			if ( this.partner == null )
				this.partner = findUnitByType( this.stats[ 12 ] );
			if ( this.owner == null ) {
				// The start position scales with display width. A width of 800 gives 12800, and
				// 480 gives 7680.
				this.posX2 = Game.cameraTargetX - Game.displayWidth * 12800 / 800;
				// owner is created only once and then follows this actor.
				this.owner = createActor( 0, 0, 29, -1, 4, 5, -1 );
				this.owner.kind = 7002;
				this.owner.copyPosition( this );
			}
			// Below the ground line plus 2560, this actor and its owner keep applying velocity.
			// The early return skips the applyVelocity at the end.
			if ( this.yOffset < Game.groundHeight + 2560 ) {
				if ( this.checkJumpInput() )
					this.timers[ 0 ] = 480;
				Game.scrollAccel = 0;
				this.accel = this.partner.accel;
				this.applyVelocity();
				this.partner.addFlags( 64 );
				player.clearFlags( 128 );
				this.owner.copyPosition( this );
				this.owner.clearFlags( 128 );
				this.owner.addFlags( 32 );
				return;
			}
			player.addFlags( 128 );
			Game.scrollAccel = 1024;
			this.accel = Game.scrollAccel;
			// The offset is clamped to the ground line plus 2560 before state 1 starts.
			this.yOffset = Game.groundHeight + 2560;
			Game.playLoopingSound( 83, 0 );
			this.health = Player.getStartHealth();
			this.moveBy( 1 );
			break;
		case 1:
			this.setOffset( 0, 0 );
			this.updateHeading();
			if ( this.phase == 0 ) {
				// A direction key only starts a move when the actor is on the matching side of the
				// centre line. The same key on the wrong side selects phase 5.
				if ( (Player.isKeyPressed( 2 ) || player.isTouchKeyPressed( 2 ))
						&& this.posX2 > Game.centerLineX << 8 ) {
					this.phase = 1;
					this.owner.setSequence( 3, 1 );
					this.setSequence( 75, 1 );
					Game.playSound( 25 );
					Game.stopSound( 83 );
				} else if ( (Player.isKeyPressed( 4 ) || player.isTouchKeyPressed( 4 ))
						&& this.posX2 < Game.centerLineX << 8 ) {
					this.phase = 2;
					this.owner.setSequence( 3, 1 );
					this.setSequence( 75, 1 );
					Game.playSound( 25 );
					Game.stopSound( 83 );
				} else if ( Player.isKeyPressed( 2 ) || Player.isKeyPressed( 4 )
						|| player.isTouchKeyPressed( 2 ) || player.isTouchKeyPressed( 4 ) ) {
					this.phase = 5;
					this.setSequence( 81, 1 );
				} else if ( Player.isKeyPressed( 8 ) || player.isTouchKeyPressed( 8 ) ) {
					this.phase = 3;
					this.setSequence( 77, 1 );
					Game.playSound( 25 );
				} else if ( Player.isKeyPressed( 16 ) || player.isTouchKeyPressed( 16 ) ) {
					this.phase = 4;
					this.setSequence( 76, 1 );
					Game.playSound( 21 );
				}
				player.resetInput();
			} else if ( Player.isKeyPressed( 2 ) && this.phase != 1 ) {
				player.resetInput();
				player.releaseTouchKey( 2 );
			} else if ( Player.isKeyPressed( 4 ) && this.phase != 2 ) {
				player.resetInput();
				player.releaseTouchKey( 4 );
			} else if ( Player.isKeyPressed( 8 ) && this.phase != 3 ) {
				player.resetInput();
				player.releaseTouchKey( 8 );
			} else if ( Player.isKeyPressed( 16 ) && this.phase != 4 ) {
				player.resetInput();
				player.releaseTouchKey( 16 );
			}
			if ( this.isEnded() ) {
				if ( this.phase == 3 )
					Game.playSound( 72 );
				if ( this.phase == 1 || this.phase == 2 ) {
					if ( !this.isFacingRight() ) {
						this.addFlags( 1 );
						this.owner.addFlags( 1 );
					} else {
						this.clearFlags( 1 );
						this.owner.clearFlags( 1 );
					}
					Game.playLoopingSound( 83, 0 );
					Game.playSound( 78 );
				}
				// When the action ends, the actor always returns to phase 0 and the idle
				// sequences.
				this.posY2 = 0;
				this.phase = 0;
				this.setSequence( 74, -1 );
				this.owner.setSequence( 4, -1 );
			}
			if ( this.aura != null && this.aura.isEnded() )
				this.aura = null;
			if ( this.overlay != null && this.overlay.isEnded() )
				this.overlay = null;
			break;
		case 5:
			// accel halves on every update in state 5.
			this.accel >>= 1;
			player.clearFlags( 128 );
			Game.endIntroSequence();
			break;
		}
		this.applyVelocity();
		// The owner follows and stays flagged except in state 5, when it is detached.
		if ( this.owner != null ) {
			if ( this.state != 5 ) {
				this.owner.copyPosition( this );
				this.owner.addFlags( 128 );
			} else {
				this.owner.clearFlags( 128 );
				this.owner.addFlags( 32 );
			}
		}
	}

}
