package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {
   static int unitCount;
   static int targetActorCount;
   private static int[] frameIndices;
   private static Actor leaderActor;
   static Player player;
   static Actor leader;
   static Actor[] units;
   static Actor[] activeTargetActors;
   public static int[] spawnOffset;
   private static int cooldown3;
   static int bonusTotal;
   private static int bestScore;
   private static int lastScrollX = 0;
   static byte[] dataBuffer;
   Actor attacker = null;
   short[] stats;
   int kind;
   int health;
   int state;
   int phase;
   int[] timers;
   int[] bounds = new int[4];
   int[] hitBox = new int[4];
   int[] bodyBox = new int[4];
   Cinematic effect;
   SpriteSoundManager aura;
   Actor partner;
   int level;
   int posX;
   int posY;
   int yOffset;
   int velX;
   int velY;
   int accel;
   Actor companion;
   private Actor fromSource;
   private Actor rightNeighbor;
   public ObjectDef waypoint = null;


   /**
    * Runs one tick of this actor's AI, selected by state and then phase; timers[] holds per-state
    * targets and countdowns.
    */
   private void updateAi5() {
      int grassWidth = 0;
      this.updateBounds(0);
      // The partner is looked up by the id in stats[13] only once, then cached; later steps read
      // partner.posX/posY without a null check.
      if (this.partner == null) {
         this.partner = Actor.findUnitById(this.stats[13]);
      }
      this.clearFlags(2048);
      // stats[10] is 100 only in state 3 phase 3 and in state 9 (state 2 also forces 100 below);
      // otherwise it is reset to 75 every tick.
      if (this.state == 3 && this.phase == 3 || this.state == 9) {
         this.stats[10] = 100;
      } else {
         this.stats[10] = 75;
      }

      switch(this.state) {
         case 1:
            int offset = 38400 + Game.cameraY;
            // Fires once the vertical gap is within twice the current speed in timers[4], so a
            // fast actor cannot step past the trigger line.
            if (GLLib.aG(offset - this.posY) <= this.timers[4] << 1) {
               this.stopMovement();
               this.moveBy(7);
               this.timers[1] = Actor.frameIndices[0] + (Actor.frameIndices[2] - Actor.frameIndices[0]);
               this.timers[2] = Actor.frameIndices[3];
               // Speed drops to 1280 for the wander phase; timers[5] is the 50-tick pause and
               // timers[0] the 220-tick lifetime that state 7 counts down.
               this.timers[4] = 1280;
               this.moveTowards(this.timers[1], this.timers[2], this.timers[4]);
               this.timers[5] = 50;
               this.timers[0] = 220;
            }

            this.updatePosition();
            break;
         case 2:
            this.stats[10] = 100;
            this.moveBy(1);
            break;
         case 3:
            this.updateBounds(2);
            grassWidth = this.bounds[2] - this.bounds[0];
            if (this.phase == 0) {
               if (!this.intersects(this.bounds, Game.viewRect)) {
                  // Parks the actor one body width past the right edge of the view, at the
                  // partner's height, so it enters from off screen.
                  this.setPosition2(Game.viewRect[2] + this.bounds[2] - this.bounds[0], this.partner.posY);
                  this.faceTarget(Actor.leader);
                  this.spawnGroup(3, true, 1);
                  this.timers[8] = 50;
                  this.attacker = this.createEffect(6, this.posX, this.posY, 18, -1, 54, Actor.player.level + 1, 100);
               }

               this.updatePosition();
            } else if (this.phase == 1) {
               this.setPosition2(grassWidth + Game.viewRect[2], this.partner.posY);
               // The held effect stays 20480 left of the view's right edge at the top of bodyBox,
               // tracking the camera every tick of phases 1 and 2.
               this.attacker.setPosition2(Game.viewRect[2] - 20480, this.bodyBox[1]);
               if (this.timers[8] <= 0) {
                  this.spawnGroup(3, true, 2);
                  this.timers[9] = 20;
                  this.attacker.setSequence(55, -1);
               }

               --this.timers[8];
            } else if (this.phase == 2) {
               this.setPosition2(grassWidth + Game.viewRect[2], this.partner.posY);
               this.attacker.setPosition2(Game.viewRect[2] - 20480, this.bodyBox[1]);
               // Leaves phase 2 only after timers[9], set to 20 when phase 1 ended, has counted
               // down.
               if (this.timers[9] <= 0) {
                  this.moveTowards(this.partner.posX, this.partner.posY, 7680);
                  this.spawnGroup(3, true, 3);
                  // The effect is released and nulled here, so phase 3 only releases it if it is
                  // still set.
                  this.attacker.release();
                  this.attacker = null;
                  Game.playSound(49);
               }

               --this.timers[9];
            } else if (this.phase == 3) {
               if (this.attacker != null) {
                  this.attacker.release();
                  this.attacker = null;
               }

               if (this.isBehindTarget(Actor.player) && GLLib.aG(Actor.player.posX - this.posX) < 102400) {
                  Actor.player.setThreat(2, this);
               } else {
                  Actor.player.clearThreat();
               }

               // Contact costs the player 200, skipped while player flag 3 is set; the threat
               // marker is cleared first.
               if (this.intersects(Actor.player.bodyBox, this.bodyBox) && !Actor.player.hasFlag(3)) {
                  Actor.player.clearThreat();
                  Actor.player.takeDamage(200, this);
                  // The spark sits on the leading edge of hitBox: hitBox[0] when facing right,
                  // else hitBox[2]. The + binds before >>, so y is the hitBox[1]..hitBox[3]
                  // midpoint.
                  this.addInGameActor(7, this).setPosition2(this.isFacingRight() ? this.hitBox[0] : this.hitBox[2], this.hitBox[1] + this.hitBox[3] >> 1);
               }

               this.updatePosition();
            }
            break;
         case 4:
            if (this.phase == 0) {
               if (this.isEnded()) {
                  this.spawnGroup(4, true, 1);
               }
            } else if (this.phase == 1) {
               int offsetY = -47360;
               // Each loadPoints index throws one projectile; only index 1 ends the phase, by
               // switching to state 7 with a 220-tick lifetime.
               if (this.loadPoints(0)) {
                  Actor totem = this.spawnProjectile(this.posX + Actor.spawnOffset[0], this.posY - offsetY + Actor.spawnOffset[1], offsetY, -3840, 0);
                  totem.timers[14] = -1;
                  totem.aura = new SpriteSoundManager();
                  totem.aura.setAnimation(Game.sprites[58]);
                  totem.aura.setSequence(2, -1);
                  totem.timers[15] = 10;
                  Game.playSound(54);
               }

               if (this.loadPoints(1)) {
                  Actor totem = this.spawnProjectile(this.posX + Actor.spawnOffset[0], this.posY - offsetY + Actor.spawnOffset[1], offsetY, -3840, 0);
                  totem.timers[14] = -1;
                  totem.aura = new SpriteSoundManager();
                  totem.aura.setAnimation(Game.sprites[58]);
                  totem.aura.setSequence(2, -1);
                  totem.timers[15] = 50;
                  this.moveBy(7);
                  this.timers[0] = 220;
                  Game.playSound(54);
               }
            }
            break;
         case 5:
            if (this.phase == 0) {
               if (GLLib.aG(Game.viewRect[1] - 38400 - this.posY) < this.timers[4] << 1) {
                  this.stopMovement();
                  this.setPosition2(Game.viewRect[2] + GLLib.aw(100), this.timers[2]);
                  this.velX = -this.timers[4];
                  this.spawnGroup(5, true, 1);
                  this.faceTarget(Actor.player);
                  this.timers[6] = 0;
                  break;
               } else {
                  this.updatePosition();
               }
            }

            if (this.phase == 1) {
               // timers[6] works as a once flag: one child per pass, thrown when the actor has
               // moved 100 in from the right edge.
               if (this.timers[6] == 0 && this.posX <= Game.viewRect[2] - GLLib.aw(100)) {
                  Actor actor = this.spawnChild(Actor.player, this.posX, Actor.player.posY, this.posY - Actor.player.posY, 49, 33, 9, 0);
                  actor.accel = 3840;
                  actor.velX = -this.timers[4];
                  actor.moveBy(12);
                  this.timers[6] = 1;
               }

               if (!this.intersects(this.bounds, Game.viewRect)) {
                  this.stopMovement();
                  this.spawnGroup(5, true, 2);
               }

               this.updatePosition();
            }

            if (this.phase == 2) {
               this.moveBy(1);
               this.setPosition2(Actor.player.posX, Game.cameraY - 25600);
               this.velY = this.timers[4];
            }
            break;
         case 6:
            this.moveBy(1);
            break;
         case 7:
            if (this.timers[0] <= 0) {
               this.spawnGroup(4, true, 0);
            } else {
               // Counts as arrived within one speed step plus 20; it then waits timers[5] ticks
               // before picking a new random point inside the frameIndices rectangle.
               if (this.distance(this.posX, this.posY, this.timers[1], this.timers[2]) < GLLib.ax(this.timers[4]) + 20) {
                  if (this.timers[5] <= 0) {
                     grassWidth = GLLib.u(Actor.frameIndices[0], Actor.frameIndices[2]);
                     int ySpawn = GLLib.u(Actor.frameIndices[1], Actor.frameIndices[3]);
                     this.timers[1] = grassWidth;
                     this.timers[2] = ySpawn;
                     this.moveTowards(this.timers[1], this.timers[2], this.timers[4]);
                     this.timers[5] = 50;
                  } else {
                     this.stopMovement();
                     --this.timers[5];
                  }
               }

               this.updatePosition();
            }

            // Counts down every tick, including the tick that hands over at zero.
            --this.timers[0];
            break;
         case 8:
            this.setPosition2(this.partner.posX, this.partner.posY);
            this.moveBy(9);
            // timers[7] equal to 1 flips the run to the left; any other value runs right.
            this.velX = this.timers[7] == 1 ? -this.timers[4] : this.timers[4];
            this.updatePosition();
            break;
         case 9:
            if (!this.intersects(this.bounds, Game.viewRect)) {
               this.stopMovement();
               this.moveBy(1);
               this.setPosition2(Actor.player.posX, Game.cameraY - 25600);
               this.timers[4] = 1280;
               this.velY = this.timers[4];
            }

            this.updatePosition();
            break;
         case 11:
            this.setPosition2(this.stats[2], this.stats[3]);
      }

   }

   /**
    * Boss state machine. stats[10] is a scale from timers[5] up to 80, and level moves between 9
    * and 71 with it; at 80 the boss can be hit by kind 8 units.
    */
   private void updateStateMachine() {
      int offset;
      int grassWidth;
      int i;
      switch(this.state) {
         case 0:
            // Saves the starting stats[10] in timers[5] so state 6 can shrink back to exactly that
            // value.
            this.health = this.stats[11];
            this.timers[3] = 40;
            this.timers[5] = this.stats[10];
            this.timers[2] = 10;
            // fromSource and rightNeighbor supply the rectangles that random move targets are
            // drawn from; states 1, 7, 9 and 10 read their bounds without a null check.
            this.fromSource = Actor.findUnitByType(this.stats[13]);
            this.rightNeighbor = Actor.findUnitByType(this.stats[14]);
            this.moveBy(1);
            Actor.leaderActor = this;
            break;
         case 1:
            int[] bounds = this.fromSource.bounds;
            int random = GLLib.u(bounds[0], bounds[2]);
            int randomY = GLLib.u(bounds[1], bounds[3]);
            this.timers[0] = random;
            this.timers[1] = randomY;
            this.moveBy(2);
            // Leaves state 1 after timers[3] goes below zero: 40 ticks at first, then 30 or 40
            // after each return from state 6.
            if (this.timers[3] < 0) {
               this.stopMovement();
               this.moveBy(3);
            }

            --this.timers[3];
            break;
         case 2:
            // The parentheses make the threshold speed >> 8: 1536 gives 6 and 768 gives 3. Below
            // 2400 health the boss moves at double speed.
            if (this.distance(this.posX, this.posY, this.timers[0], this.timers[1]) < (this.health < 2400 ? 1536 : 768) >> 8) {
               this.stopMovement();
               this.moveBy(4);
            } else {
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 1536 : 768);
            }

            if (this.timers[3] < 0) {
               this.moveBy(3);
            }

            --this.timers[3];
            break;
         case 3:
            // + binds before >>, so these are the view centre x and y.
            grassWidth = Game.viewRect[2] + Game.viewRect[0] >> 1;
            offset = Game.viewRect[3] + Game.viewRect[1] >> 1;
            // timers[6] and timers[7] hold the current position; states 8, 11 and 12 move back to
            // it at speed timers[8].
            this.timers[6] = this.posX;
            this.timers[7] = this.posY;
            // Pushes the position away from the view centre by 80 / stats[10]. With centre 100,
            // posX 160 and stats[10] 60, the target is 100 + 60 * 80 / 60 = 180.
            this.timers[0] = grassWidth + (this.posX - grassWidth) * 80 / this.stats[10];
            this.timers[1] = offset + (this.posY - offset) * 80 / this.stats[10];
            // stats[10] must be below 80 here, since both divisors are 80 minus it. Dividing by
            // the number of growth ticks lets the move and the level change finish together with
            // state 5.
            this.timers[8] = GLLib.aG(this.timers[0] - this.posX) / (80 - this.stats[10]);
            this.timers[10] = GLLib.aG(this.level - 71) / (80 - this.stats[10]);
            this.moveTowards(this.timers[0], this.timers[1], this.timers[8]);
            this.moveBy(5);
            Game.playSound(49);
            break;
         case 4:
            --this.timers[2];
            if (this.timers[2] < 0) {
               this.timers[2] = 10;
               this.moveBy(1);
            }

            // Runs event stats[16] on every tick of state 4 while health stays at or below 2000;
            // -1 disables it.
            if (this.health <= 2000 && this.stats[16] != -1) {
               Game.runEvent(this.stats[16]);
            }
            break;
         case 5:
            ++this.stats[10];
            this.level += this.timers[10];
            // Growth stops one past 80; level and scale are then set exactly to 71 and 80, so
            // rounding in timers[10] leaves no drift.
            if (this.stats[10] > 80) {
               this.level = 71;
               this.stats[10] = 80;
               this.moveBy(7);
               this.stopMovement();
            }
            break;
         case 6:
            --this.stats[10];
            this.level -= this.timers[10];
            // Shrinks until below the saved start value, then restores it exactly and sets level
            // to 9.
            if (this.stats[10] < this.timers[5]) {
               this.level = 9;
               this.stats[10] = (short)this.timers[5];
               this.timers[3] = this.health < 2400 ? 30 : 40;
               this.moveBy(4);
            }
            break;
         case 7:
            if (this.isEnded()) {
               this.timers[0] = GLLib.u(this.rightNeighbor.bounds[0], this.rightNeighbor.bounds[2]);
               this.timers[1] = GLLib.u(this.rightNeighbor.bounds[1], this.rightNeighbor.bounds[3]);
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 3072 : 1536);
               this.moveBy(9);
               this.timers[4] = this.health < 2400 ? 40 : 60;
            }
            break;
         case 8:
            if (this.loadPoints(0)) {
               // The child aims at the middle of the player's bounds, at speed stats[13] << 8, and
               // carries the player as attacker.
               Actor actor = this.spawnChild(Actor.player, this.posX + Actor.spawnOffset[0], this.posY + Actor.spawnOffset[1], this.yOffset, 49, 85, 9, 30);
               actor.attacker = Actor.player;
               actor.level = Actor.player.level + 1;
               actor.setPositionAndHeight(this.posX, actor.posY + actor.yOffset, 0);
               actor.moveBy(11);
               actor.moveTowards(Actor.player.bounds[0] + Actor.player.bounds[2] >> 1, Actor.player.bounds[1] + Actor.player.bounds[3] >> 1, actor.stats[13] << 8);
               actor.timers[6] = 500;
            }

            if (this.isEnded()) {
               this.moveTowards(this.timers[6], this.timers[7], this.timers[8]);
               this.moveBy(6);
               Game.playSound(49);
            }
            break;
         case 9:
            if (this.distance(this.posX, this.posY, this.timers[0], this.timers[1]) < (this.health < 2400 ? 3072 : 1536) >> 8) {
               this.timers[0] = GLLib.u(this.rightNeighbor.bounds[0], this.rightNeighbor.bounds[2]);
               this.timers[1] = GLLib.u(this.rightNeighbor.bounds[1], this.rightNeighbor.bounds[3]);
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 3072 : 1536);
            }

            if (this.phase == 0) {
               if (this.timers[4] < 0) {
                  this.stopMovement();
                  this.spawnGroup(9, true, 1);
                  this.timers[4] = this.health < 2400 ? 40 : 60;
               }
            } else if (this.phase == 1 && this.timers[4] < 0) {
               this.stopMovement();
               this.moveBy(8);
            }

            --this.timers[4];
            break;
         case 10:
            // timers[9] counts hits taken while guarded (see the loop below); more than 15, or 10
            // at full health, sends the boss to state 11 and resets the count.
            if (this.timers[9] > (this.health < 2400 ? 15 : 10)) {
               this.stopMovement();
               this.timers[9] = 0;
               this.moveBy(11);
               break;
            }

            if (this.isEnded()) {
               this.timers[0] = GLLib.u(this.rightNeighbor.bounds[0], this.rightNeighbor.bounds[2]);
               this.timers[1] = GLLib.u(this.rightNeighbor.bounds[1], this.rightNeighbor.bounds[3]);
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 3072 : 1536);
               this.spawnGroup(9, true, 1);
            }
            break;
         case 11:
            if (this.loadPoints(0)) {
               // Each loadPoints(0) event in state 11 costs 100 health. Dropping below 2400 starts
               // loop sound 59, which state 12 stops.
               this.health -= 100;
               this.createEffect(3, this.posX, this.posY, 35, -1, 27, Actor.player.level + 1, 100).setSequenceWithReset(27, 1, true);
               Game.playSound(70);
            }

            if (this.isEnded()) {
               if (this.health < 2400) {
                  this.moveBy(12);
                  Game.playLoopSound(59, 0);
               } else {
                  this.moveTowards(this.timers[6], this.timers[7], this.timers[8]);
                  this.moveBy(6);
                  Game.playSound(49);
               }
            }
            break;
         case 12:
            if (this.isEnded()) {
               this.moveTowards(this.timers[6], this.timers[7], this.timers[8]);
               this.moveBy(6);
               Game.stopSound(59);
               Game.playSound(49);
            }
      }
      // Checks for kind 8 units with stats[12] 10 hitting hitBox, only while fully grown
      // (stats[10] 80) and without flag 11. The break means at most one hit per tick.
      for(i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != null && Actor.units[i].kind == 8 && Actor.units[i].stats[12] == 10 && this.stats[10] == 80 && !this.hasFlag(11)) {
            Actor.units[i].updateBounds(2);
            if (this.intersects(this.hitBox, Actor.units[i].bounds)) {
               Actor.units[i].release();
               // Unguarded hits cost only 1 health. With flag 9 in phase 1, or with flag 10, the
               // hit is counted in timers[9] and the boss switches to state 10.
               if ((!this.hasFlag(9) || this.phase != 1) && !this.hasFlag(10)) {
                  --this.health;
                  this.addInGameActor(14, this);
                  Game.playSound(78);
               } else {
                  this.addInGameActor(14, this);
                  this.moveBy(10);
                  Game.playSound(72);
                  Game.playSound(39);
                  Game.playSound(78);
                  ++this.timers[9];
               }
               break;
            }
         }
      }

      this.updatePosition();
   }

   private void enterStateSeven() {
      this.stats[12] = 2;
      this.setSequenceWithReset(this.stats[6] + 3, 1, true);
      this.state = 7;
      this.addFlags(832);
   }

   // Keeps the best bonus total and resets the running one.
   static void flushBonusTotal() {
      if (Actor.bonusTotal > 0) {
         if (Actor.bonusTotal > bestScore) {
            bestScore = Actor.bonusTotal;
         }

         Actor.bonusTotal = 0;
         MenuElement.updateHud(1, -1);
      }

   }

   public static void restartCountdown() {
      Actor.dataBuffer[0] = 80;
      MenuElement.updateHud(4, -1);
   }

   public static void tickCountdowns() {
      // Index 1 is never clamped, so once below zero it calls flushBonusTotal on every tick; that
      // call only acts while bonusTotal is positive.
      --Actor.dataBuffer[1];
      if (Actor.dataBuffer[1] < 0) {
         flushBonusTotal();
      }

      --Actor.dataBuffer[2];
      if (Actor.dataBuffer[2] < 0) {
         Actor.dataBuffer[2] = 0;
      }

      // Index 0 is held at 0, and HUD update 5 is sent on every tick while it stays there.
      --Actor.dataBuffer[0];
      if (Actor.dataBuffer[0] < 0) {
         Actor.dataBuffer[0] = 0;
         MenuElement.updateHud(5, -1);
      }

   }

   /**
    * Moves a scrolling layer and recycles or releases it once it leaves the view on the left.
    */
   private void updateScrolling() {
      int wT = this.stats[11];
      // stats[11] is scaled by cooldown3 as a percentage, for example 4 * 50 / 100 = 2. A value of
      // 100, or 0 and below, leaves full speed.
      if (wT != 0 && cooldown3 != 100 && cooldown3 > 0) {
         wT = wT * cooldown3 / 100;
      }

      this.posX += wT << 8;
      wT = Game.cameraX;
      int wU = Game.cameraY;
      if (this.hasFlag2(2048)) {
         this.updateBounds(2);
         // Vertical parallax: posY follows the camera scaled by (layer bottom - 480) / (cell 4
         // height - 480), offset by stats[3].
         this.posY = GLLib.aw(this.stats[3] + GLLib.ax(wU) * (GLLib.ax(this.bounds[3]) - 480) / (SpriteSoundManager.getCellHeight(4) - 480));
      }

      switch(this.state) {
         case 0:
            if (this.hasFlag2(1024)) {
               if (this.bounds[2] <= Game.viewRect[0]) {
                  this.posX = wT + GLLib.aw(this.stats[2]);
               }
            } else if (this.hasFlag2(8)) {
               this.updateBounds(2);
               if (Game.scrollLockPending) {
                  // The lock engages once, when the marker's x enters the view at mid height;
                  // after that, leaving the view sets markerPassed and releases it.
                  if (this.containsPoint(this.posX, Game.viewRect[1] + Game.viewRect[3] >> 1, Game.viewRect)) {
                     Game.scrollLockPending = false;
                     Game.scrollLocked = true;
                     SpriteSoundManager.setCellPosition(2, SpriteSoundManager.getCellWidth(2) - this.toScreenX(this.posX, true), SpriteSoundManager.getCellOffsetY(2));
                  }
               } else if (!this.intersects(this.bounds, Game.viewRect)) {
                  Game.markerPassed = true;
                  this.release();
               }
            } else if (this.stats[12] < 0) {
               if (this.bounds[2] <= Game.viewRect[0]) {
                  this.release();
               }
            } else if (GLLib.aG(lastScrollX - this.posX) >= GLLib.aw(this.stats[12])) {
               this.posX = wT + GLLib.aw(this.stats[2]);
               lastScrollX = this.posX;
            }
            break;
         case 1:
            if (this.hasFlag2(1024) && this.bounds[0] <= Game.viewRect[0]) {
               this.moveBy(0);
            }
            break;
         case 2:
            if (this.hasFlag2(1024)) {
               if (this.bounds[2] < Game.viewRect[2]) {
                  if (this.bounds[2] <= Game.viewRect[0]) {
                     this.posX = Game.cameraX + GLLib.aw(this.stats[2]);
                     this.moveBy(4);
                  }
               } else {
                  this.moveBy(4);
               }
            }
            break;
         case 3:
            if (this.hasFlag2(1024)) {
               if (this.bounds[2] < Game.viewRect[2]) {
                  if (this.bounds[2] <= Game.viewRect[0]) {
                     this.posX = wT + GLLib.aw(this.stats[2]);
                     this.moveBy(5);
                  }
               } else {
                  this.moveBy(5);
               }
            }
            break;
         case 4:
            if (this.hasFlag2(1024) && this.bounds[2] <= Game.viewRect[0]) {
               // Releases only after the right edge plus the width of the next sequence's first
               // frame is past the left edge of the view.
               int fW = this.getAnimation().M(this.getAnimation().k(this.getSequence() + 1, 0));
               if (this.bounds[2] + GLLib.aw(fW) <= Game.viewRect[0]) {
                  this.release();
               }
            }
            break;
         case 5:
            if (this.hasFlag2(1024) && this.bounds[2] <= Game.viewRect[0]) {
               this.release();
            }
      }

   }

   private void updatePatrol() {
      if (this.stats[18] == 1 && !this.hasFlag(3)) {
         if (!Actor.player.hasFlag(38)) {
            // Patrol route: waypoint.width is the next entry id, -1 ends the route, and hitX is
            // both the move speed and the arrival radius.
            if (this.waypoint == null) {
               this.waypoint = ObjectDef.findEntry(this.stats[17]);
               this.moveTowards(this.waypoint.posX, this.waypoint.posY, GLLib.aw(this.waypoint.hitX));
            } else {
               if (this.velX == 0 && this.velY == 0 && (this.posX != this.waypoint.posX || this.posY != this.waypoint.posY)) {
                  this.setSequence(this.stats[6], -1);
                  this.moveTowards(this.waypoint.posX, this.waypoint.posY, GLLib.aw(this.waypoint.hitX));
               }

               if (this.velX == 0 && this.velY == 0 || this.distance(this.posX, this.posY, this.waypoint.posX, this.waypoint.posY) > this.waypoint.hitX) {
                  this.updatePosition();
               } else if (this.waypoint.width == -1) {
                  this.stopMovement();
                  this.waypoint = null;
                  // The end of the route sends the actor home to stats[2], stats[3], scaled by <<
                  // 8, and restarts from state 0.
                  this.setPositionAndHeight(this.stats[2] << 8, this.stats[3] << 8, 0);
                  this.setSequence(this.stats[6], -1);
                  this.moveBy(0);
                  this.updateBounds(2);
               } else {
                  this.stopMovement();
                  this.setPosition2(this.waypoint.posX, this.waypoint.posY);
                  this.waypoint = ObjectDef.findEntry(this.waypoint.width);
                  this.moveBy(0);
                  this.setSequence(this.stats[6], -1);
                  this.moveTowards(this.waypoint.posX, this.waypoint.posY, GLLib.aw(this.waypoint.hitX));
               }
            }
         } else {
            // Patrols stand still while player flag 38 is set.
            this.stopMovement();
         }
      }

      switch(this.state) {
         case 0:
            // A patrol triggers only while moving with horizontal speed at least its vertical
            // speed; others trigger on overlap with the player's body.
            if (this.stats[18] != 1 || GLLib.aG(this.velY) <= GLLib.aG(this.velX) && (this.velX != 0 || this.velY != 0)) {
               if (Actor.player.isMounted() && this.stats[18] == 1) {
                  if (this.posX < Game.viewRect[0] || this.posX > Game.viewRect[2]) {
                     break;
                  }
               } else if (!this.intersects(Actor.player.bodyBox, this.bounds)) {
                  break;
               }

               if (this.hasFlag2(2048)) {
                  this.ensureShield(31, Game.cameraX + (Game.screenWidth * 3) / 4, Game.cameraY + (Game.screenHeight * 3) / 4, -1, false);
               } else if (Player.hasPowerUp(15)) {
                  this.ensureShield(31, this.posX, this.posY, -1, true);
               }

               this.linkCompanion();
               this.moveBy(1);
            }
            break;
         case 1:
            if (this.stats[18] == 1 ? this.posX < Game.viewRect[0] || this.posX > Game.viewRect[2] : !this.intersects(Actor.player.bodyBox, this.bounds)) {
               this.unlinkCompanion();
               this.moveBy(0);
               // Clears the player's attacker only if it still points at this actor.
               if (Actor.player.attacker == this) {
                  Actor.player.attacker = null;
               }

               return;
            }

            this.linkCompanion();
            if (this.hasFlag2(2048)) {
               int companionX = Game.cameraX + (Game.screenWidth << 2) / 5;
               int companionY = Game.cameraY + (Game.screenHeight << 2) / 5;
               if (this.companion != null) {
                  this.companion.setPosition2(companionX, companionY);
               }
            }
            break;
         case 2:
            if (Actor.player.hasFlag(0)) {
               this.moveBy(0);
            } else if (Actor.player.phase == 1) {
               if (Actor.player.timers[15] <= 0 && this.stats[18] != 1) {
                  this.setSequence(this.stats[6], -1);
               } else {
                  this.setSequence(this.stats[6] + 1, -1);
               }
            }
            break;
         case 3:
            if (this.waypoint != null) {
               // Falls with a gain of 3840 per tick and snaps to waypoint.posY on the tick it
               // would pass it.
               if (this.posY + this.velY + 3840 >= this.waypoint.posY) {
                  this.setPosition2(this.posX, this.waypoint.posY);
                  this.stopMovement();
                  this.waypoint = null;
                  this.setSequence(this.stats[6] + 3, 1);
                  Actor actor = this.createEffect(1, 0, 0, 35, -1, 12, Actor.player.level + 1, 100);
                  actor.setPosition2(this.posX, this.posY);
                  actor.setSequenceWithReset(12, 1, true);
                  this.attachChild(actor);
                  Game.playSound(78);
                  Game.shakeScreen(6, 6, 10);
               } else {
                  this.setOrder(0, this.velY + 3840, 0);
                  this.updatePosition();
               }

               this.updateBounds(0);

               // Runs on every falling tick and on the landing tick, so a target overlapped for
               // several ticks is hit each time: buildings switch to state 18, vehicles take 1000.
               for(int i = 0; i < Actor.targetActorCount; ++i) {
                  if ((Actor.activeTargetActors[i].isVehicle() || Actor.activeTargetActors[i].isBuilding()) && this.intersects(this.hitBox, Actor.activeTargetActors[i].bodyBox)) {
                     if (Actor.activeTargetActors[i].isBuilding()) {
                        Actor.activeTargetActors[i].moveBy(18);
                        Actor.activeTargetActors[i].addFlag(16);
                        Actor.activeTargetActors[i].timers[16] = 600;
                        Actor.activeTargetActors[i].timers[18] = 100;
                        Game.playSound(40);
                     } else {
                        Actor.activeTargetActors[i].applyDamage(1000, 0);
                     }

                     this.addInGameActor(7, Actor.activeTargetActors[i]);
                  }
               }
            } else if (this.effect != null) {
               this.effect.update(GLLib.kP);
               if (this.effect != null && this.effect.isFinished()) {
                  this.effect = null;
               }
            } else if (this.stats[18] != 1) {
               this.release();
            } else if (this.getSequence() == this.stats[6] + 3 && this.isEnded()) {
               this.waypoint = null;
               this.setPositionAndHeight(this.stats[2] << 8, this.stats[3] << 8, 0);
               this.setSequence(this.stats[6], -1);
               this.moveBy(0);
               this.updateBounds(2);
            }
      }

   }

   private boolean isKind29Visible() {
      boolean result = false;

      for(int i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != this && Actor.units[i].kind == 29 && (Actor.units[i].hasFlag(1) || Actor.units[i].hasFlag(2)) && (Actor.units[i].stats[12] == 4 || Actor.units[i].stats[12] == 5) && this.intersects(Actor.units[i].bounds, Game.viewRect)) {
            result = true;
            break;
         }
      }

      return result;
   }

   private boolean isKind8Active() {
      boolean result = false;

      for(int i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != this && Actor.units[i].kind == 8 && this.stats[12] == 5 && Actor.units[i].hasFlag(3)) {
            result = true;
            break;
         }
      }

      return result;
   }

   private boolean isKind9Visible() {
      boolean result = false;

      for(int i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != this && Actor.units[i].kind == 9 && Actor.units[i].hasFlag(3) && Actor.units[i].stats[12] == 7 && this.intersects(Actor.units[i].bounds, Game.viewRect)) {
            result = true;
            break;
         }
      }

      return result;
   }

}
