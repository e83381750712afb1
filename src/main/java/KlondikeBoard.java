/*
 * Runs one round of a four-seat tile game for a handheld screen, with seat 1 as the human player
 * and the other three driven by Pile's chooser. newGame clears and deals the seats, playTurn draws
 * for the seat whose turn it is, and handleKey, handleCommand and applyMove turn key presses into
 * discards and calls. discardTile records each discard and arms the counters that checkClaims then
 * walks, in order, to offer win, triple/four and run claims. State is shared with DealLogic's
 * static fields (turn, drawnTile, handTiles, discards) and GameScreen's pending-command queue, so
 * most methods act by setting a pending code rather than calling each other directly. paintTable,
 * paintOverlay and drawAvatar render from the same fields and step the avatar animations as they
 * draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KlondikeBoard {
   public ImageBank imageBank;
   public GameScreen screen;
   public Image largeFaceImage;
   public Image smallFaceImage;
   public Image largeBodyImage;
   public Image handBodyImage;
   public Image smallBodyImage;
   public Image blankImage;
   /**
    * Exactly four seats, indexed by DealLogic.turn; the claim loops wrap seat arithmetic with & 3.
    */
   public Pile[] seats;
   /**
    * Alias of seats[1]; every test for "is it the human" in this class compares a seat or turn
    * with 1.
    */
   public Pile playerSeat;
   /**
    * Cursor into the hand; it ranges from 0 to handCount, where the value handCount means the
    * separately drawn tile.
    */
   private int selectedIndex;
   public byte lastDiscard;
   public int tableBackdrop = 0;
   /**
    * Frame of the declare animation; -1 means idle, it advances once per unhandled key while
    * declared, and paintOverlay and playTurn both read it.
    */
   private int animFrame;
   /**
    * Counts playTurn calls after a computer seat has drawn, so it waits more than three calls
    * before discarding.
    */
   private int holdTicks = 0;
   /**
    * Remaining seats to test for a win on the last discard, counted down from 3 so a declined
    * prompt resumes at the next seat.
    */
   private int winChecksLeft;
   /**
    * Same resumable countdown as winChecksLeft, but for triple or four-of-a-kind claims.
    */
   private int pungChecksLeft;
   /**
    * Cleared once the run claim has been offered, or when no claims but wins are allowed.
    */
   private boolean chowCheckPending;
   // bit 1: run possible, bit 2: triple, bit 4: four of a kind, bit 8: winning tile
   public int moveFlags;
   /**
    * Starting positions for a run, as returned by chowStarts; only set when the run bit of
    * moveFlags is raised.
    */
   public int chowMask;
   /**
    * One bit per tile that can be turned into a four of a kind on the player's own turn; built in
    * handleKey before the choice prompt.
    */
   public long selectionMask;
   /**
    * One vertical offset per avatar, read by drawAvatar as 150 minus this value.
    */
   public byte[] rowOffsets;
   /**
    * State number of each of the 88 avatar frames, eleven per avatar; setAvatarState and
    * advanceState search it to pick frames.
    */
   public byte[] frameStates;
   public byte[] frameOffsetX;
   /**
    * Cumulative x positions in the avatar strip image; a frame's width is the difference between
    * its entry and the one before it.
    */
   public short[] xCoords;

   /**
    * Avatar numbers here pick the 11-frame block each seat uses, so each must be at least 1 or the
    * table index goes negative.
    */
   public KlondikeBoard(GameScreen screen) {
      this.screen = screen;
      this.seats = new Pile[4];

      for (byte index = 0; index < 4; ++index) {
         this.seats[index] = new Pile(index);
      }

      this.playerSeat = this.seats[1];
      this.seats[0].avatar = 8;
      this.seats[2].avatar = 7;
      this.seats[3].avatar = 1;
      this.seats[1].avatar = 1;
   }

   /**
    * Must run before playTurn, since it clears drawnTile-dependent state and the hand bitsets that
    * the win and claim checks read.
    */
   public final void newGame() {
      for (int index = 0; index < 4; ++index) {
         this.seats[index].hand[0] = 0L;
         this.seats[index].hand[1] = 0L;
         this.seats[index].hand[2] = 0L;
         this.seats[index].hand[3] = 0L;
         // Meld slot 0 is never filled; applyMove pre-increments meldCount, so five entries hold
         // up to four melds at 1..4.
         this.seats[index].melds = null;
         this.seats[index].melds = new int[5];
         this.seats[index].meldCount = 0;
         this.seats[index].declareTimer = 0;
         this.seats[index].declared = false;
         // -1 means the seat shows no discard; paintTable then may draw the turn marker instead.
         this.seats[index].shownTile = -1;
      }

      if (this.screen.dealPattern < 0) {
         DealLogic.deal(this.seats, DealLogic.dealer, null, -1);
      } else {
         DealLogic.deal(this.seats, DealLogic.dealer, this.screen.patternText.lineAt(this.screen.dealPattern * 4 + 3), 1);
      }

      DealLogic.handCount = 0;
      DealLogic.turn = DealLogic.dealer;
      this.selectedIndex = 0;
      this.animFrame = -1;
   }

   /**
    * Anchor 20 is Graphics.TOP|LEFT, so each image is placed by its top-left corner; the table
    * strip sits at y 150, below the scene chosen by menu.place.
    */
   public final void drawBoard(Graphics graphics, boolean withPlayers) {
      GameScreen.fillBackground(graphics, this.screen.menu.placeColors[this.screen.menu.place]);
      this.screen.titleBank.select(0 + this.screen.menu.place);
      graphics.drawImage(this.screen.titleBank.image, 0, 0, 20);
      this.screen.titleBank.select(25 + this.tableBackdrop);
      graphics.drawImage(this.screen.titleBank.image, 0, 150, 20);
      if (withPlayers) {
         this.drawAvatar(this.seats[0], 54, 0);
         this.drawAvatar(this.seats[2], 11, 0);
         this.drawAvatar(this.seats[3], 32, 0);
         this.screen.iconBank.select(32);
         graphics.drawImage(this.screen.iconBank.image, 0, 91, 20);
         this.screen.iconBank.select(33);
         graphics.drawImage(this.screen.iconBank.image, 230, 104, 20);
      }
   }

   /**
    * Small tile images are installed for melds and discards first, then the large ones just before
    * the hand, because drawMeld, drawTile and drawHand all use whichever set DealLogic holds.
    */
   public final void paintTable(Graphics graphics) {
      this.drawBoard(graphics, true);
      DealLogic.setTileImages(this.smallFaceImage, this.smallBodyImage, 15, 20, 20, 31, 2, 2);

      // per-slot coordinates are packed one byte each into the int constants
      for (int meld = 1; meld <= this.playerSeat.meldCount; ++meld) {
         // Each constant holds four one-byte values; shifting by slot*8 and masking with 255 picks
         // byte slot, e.g. slot 2 takes bits 16 to 23.
         int slot = meld - 1;
         int x = 1073758208 >> (slot << 3) & 255;
         int y = 555811844 >> (slot << 3) & 255;
         DealLogic.drawMeld(graphics, this.playerSeat.melds[meld], x, y + 238, true);
      }

      for (int player = 0; player < 4; ++player) {
         if (this.seats[player].shownTile == -1) {
            if (player == DealLogic.turn) {
               // The (byte) cast makes this byte signed, so the seat's x offset from 120 can be
               // negative; the same table positions the shown tile below.
               int cx = (byte)(-156109253 >>> (player << 3) & 255) + 120 + 10;
               int offset = 135604501 >>> (player << 3) & 255;
               int cy = offset + 150 + 15;
               offset = 67504134 >>> (player << 3) & 255;
               graphics.setColor(0);
               // A black ellipse drawn one pixel lower acts as a shadow for the 0xFFFF00 ellipse
               // drawn next; its radius comes from a third packed table.
               graphics.fillArc(cx - offset, cy - offset + 2, offset << 1, (offset << 1) - 4, 0, 360);
               graphics.setColor(16776960);
               graphics.fillArc(cx - offset, cy - offset + 1, offset << 1, (offset << 1) - 4, 0, 360);
            }
         } else {
            DealLogic.drawTile(this.seats[player].shownTile, (byte)(-156109253 >>> (player << 3) & 255) + 120, (135604501 >>> (player << 3) & 255) + 150, false);
         }
      }

      for (int player = 0; player < 4; ++player) {
         // A negative declareTimer marks a pending request from the player, and a positive one
         // counts down one step per repaint while the declare icon shows; at 0 the blank image
         // covers the spot.
         if (this.seats[player].declared || this.seats[player].declareTimer < 0) {
            if (this.seats[player].declareTimer > 0) {
               --this.seats[player].declareTimer;
               this.screen.iconBank.select(55);
               graphics.drawImage(this.screen.iconBank.image, 1159768756 >>> (player << 3) & 255, (byte)(-1192864060 >>> (player << 3) & 255) + 150, 20);
            } else {
               graphics.drawImage(this.blankImage, 1175694025 >>> (player << 3) & 255, (102784800 >>> (player << 3) & 255) + 150, 20);
            }
         }
      }

      DealLogic.setTileImages(this.largeFaceImage, this.handBodyImage, 23, 26, 27, 42, 2, 13);
      // The highlight index is -1 unless it is the player's turn and they have not declared, so
      // the cursor is hidden during other seats' turns.
      DealLogic.drawHand(graphics, DealLogic.handTiles, DealLogic.handCount, DealLogic.turn == 1 ? (this.playerSeat.declared ? -1 : this.selectedIndex) : -1, 4, 0, 238, 278);
   }

   public final void paintOverlay(Graphics graphics) {
      // The drawn tile is drawn apart from the hand at x 213; while declared it is hidden behind a
      // tile back for the first four animation frames, with icon 34+animFrame anchored at its
      // bottom-right (anchor 40).
      if (DealLogic.turn == 1 && this.playerSeat.shownTile == -1) {
         if (this.playerSeat.declared) {
            if (this.animFrame >= 4) {
               DealLogic.drawTile(DealLogic.drawnTile, 213, 278, true);
            } else {
               GameCanvas.drawClipped(this.handBodyImage, 213, 278, 27, 0, 27, 42);
               this.screen.iconBank.select(34 + this.animFrame);
               graphics.drawImage(this.screen.iconBank.image, 240, 320, 40);
            }
         } else if (DealLogic.drawnTile > 0) {
            // Highlighted only when the cursor sits on the extra slot whose index equals
            // handCount.
            DealLogic.drawTile(DealLogic.drawnTile, 213, 278, this.selectedIndex == DealLogic.handCount);
         }
      }

      // Bits 8 and 64 of usedMask gate both these icons and the keys 55 and 57 in handleKey.
      if ((this.screen.usedMask & 8) > 0) {
         this.screen.iconBank.select(23);
         graphics.drawImage(this.screen.iconBank.image, 12, 218, 20);
      }

      if ((this.screen.usedMask & 64) > 0) {
         this.screen.iconBank.select(26);
         graphics.drawImage(this.screen.iconBank.image, -2, 214, 20);
      }

   }

   /**
    * Only acts on the player's turn; most branches end by queuing a GameScreen command or calling
    * discardTile, which itself queues the claim search.
    */
   public final void handleKey(int key) {
      if (DealLogic.turn == 1) {
         switch(key) {
         case -7:
         case 51:
            // Discards the drawn tile without touching the hand; a declare request (declareTimer
            // -1) is honoured only if isReady accepts the hand, else the timer drops back to 0.
            if (!this.playerSeat.declared) {
               if (DealLogic.drawnTile > 0) {
                  this.playerSeat.shownTile = DealLogic.drawnTile;
                  if (this.playerSeat.declareTimer < 0) {
                     if (DealLogic.isReady(this.playerSeat.hand, this.playerSeat.meldCount == 0)) {
                        this.playerSeat.declared = true;
                        this.playerSeat.declareTimer = 10;
                     } else {
                        this.playerSeat.declareTimer = 0;
                     }
                  } else {
                     this.screen.checkReadyTip();
                  }

                  GameCanvas.playOnce(this.screen.soundError);
                  this.discardTile(this.playerSeat.shownTile);
                  return;
               }

               return;
            }

            return;
         case -6:
            GameScreen.setPending(45);
            return;
         case -5:
         case 53:
            if (!this.playerSeat.declared) {
               if (DealLogic.drawnTile == 0) {
                  return;
               }

               // Choosing the drawn-tile slot discards it directly; choosing a hand tile removes
               // that tile from its suit word (tile >> 4) and folds the drawn tile in instead,
               // then handTiles is rebuilt.
               if (this.selectedIndex == DealLogic.handCount) {
                  this.playerSeat.shownTile = DealLogic.drawnTile;
               } else {
                  this.playerSeat.shownTile = DealLogic.handTiles[this.selectedIndex];
                  this.playerSeat.hand[this.playerSeat.shownTile >> 4] = DealLogic.removeTile(this.playerSeat.hand[this.playerSeat.shownTile >> 4], this.playerSeat.shownTile);
                  if (DealLogic.drawnTile > 0) {
                     this.playerSeat.hand[DealLogic.drawnSuit] = DealLogic.addTile(this.playerSeat.hand[DealLogic.drawnSuit], DealLogic.drawnTile);
                  }

                  DealLogic.updateHand(this.playerSeat.hand);
               }

               if (this.playerSeat.declareTimer < 0) {
                  if (DealLogic.isReady(this.playerSeat.hand, this.playerSeat.meldCount == 0)) {
                     this.playerSeat.declared = true;
                     this.playerSeat.declareTimer = 10;
                  } else {
                     this.playerSeat.declareTimer = 0;
                  }
               } else {
                  this.screen.checkReadyTip();
               }

               GameCanvas.playOnce(this.screen.soundError);
               this.discardTile(this.playerSeat.shownTile);
               return;
            }

            return;
         case -4:
         case 54:
            // The wrap range counts the drawn tile only when one is present, so the cursor can
            // reach index handCount just then.
            this.selectedIndex = GameCanvas.wrapIncrement(this.selectedIndex, DealLogic.handCount + (DealLogic.drawnTile > 0 ? 1 : 0), true);
            return;
         case -3:
         case 52:
            this.selectedIndex = GameCanvas.wrapDecrement(this.selectedIndex, DealLogic.handCount + (DealLogic.drawnTile > 0 ? 1 : 0), true);
            return;
         case -2:
         case -1:
         case 50:
         case 56:
            // the hand is laid out in rows of seven
            if (DealLogic.handCount > 7) {
               if (this.selectedIndex >= 7) {
                  this.selectedIndex -= 7;
               } else {
                  this.selectedIndex += 7;
                  if (this.selectedIndex >= DealLogic.handCount) {
                     this.selectedIndex = DealLogic.handCount - 1;
                  }
               }
            }
            break;
         case 35:
            GameScreen.setPending(41);
            return;
         case 42:
            GameScreen.setPending(38);
            return;
         case 48:
            if (!this.playerSeat.declared) {
               // Marks a declare request; it is acted on at the next discard in the branches
               // above.
               this.playerSeat.declareTimer = -1;
            }
            break;
         case 49:
            // The drawn tile is added before the four-of-a-kind searches and removed again after,
            // so it counts toward them without staying in the hand.
            if (DealLogic.drawnTile > 0) {
               this.playerSeat.hand[DealLogic.drawnSuit] = DealLogic.addTile(this.playerSeat.hand[DealLogic.drawnSuit], DealLogic.drawnTile);
            }

            int upgrades = DealLogic.findAddedKans(this.playerSeat, DealLogic.drawnTile);
            this.selectionMask = DealLogic.findConcealedKans(this.playerSeat);
            if (DealLogic.drawnTile > 0) {
               this.playerSeat.hand[DealLogic.drawnSuit] = DealLogic.removeTile(this.playerSeat.hand[DealLogic.drawnSuit], DealLogic.drawnTile);
            }

            // Bit i of upgrades ORs in 1L shifted by melds[i], joining the concealed results in
            // one mask.
            for (int meld = 0; upgrades > 0; ++meld) {
               if ((upgrades & 1) == 1) {
                  this.selectionMask |= 1L << this.playerSeat.melds[meld];
               }

               upgrades >>= 1;
            }

            // Any candidate sets the four-of-a-kind flag and clears claimTile, so the queued
            // prompt treats it as the player's own move.
            if (this.selectionMask > 0L) {
               this.moveFlags = 4;
               this.screen.claimTile = -1;
               GameScreen.setPending(34);
               return;
            }
            break;
         case 55:
            if ((this.screen.usedMask & 8) > 0) {
               GameScreen.setPending(52);
            }
            break;
         case 57:
            if ((this.screen.usedMask & 64) > 0) {
               GameScreen.setPending(55);
            }
            break;
         default:
            // Any other key just steps the declare animation; at 10 it resets to -1 and the drawn
            // tile is discarded for the player.
            if (this.playerSeat.declared) {
               ++this.animFrame;
               if (this.animFrame >= 10) {
                  this.animFrame = -1;
                  if (DealLogic.drawnTile > 0) {
                     this.playerSeat.shownTile = DealLogic.drawnTile;
                     GameCanvas.playOnce(this.screen.soundError);
                     this.discardTile(DealLogic.drawnTile);
                  }
               }
            }
         }

      }
   }

   /**
    * Called repeatedly: with no drawn tile it draws and tests for a self-drawn win; with one in
    * hand it lets a computer seat discard after a short wait.
    */
   public final void playTurn() {
      if (DealLogic.drawnTile == 0) {
         this.selectedIndex = 0;
         this.seats[DealLogic.turn].shownTile = -1;
         // While declared, the player's next draw waits until the animation has reached frame 5.
         if (DealLogic.turn == 1 && this.playerSeat.declared && this.animFrame < 5) {
            return;
         }

         // When usedMask bit 32 is set the player draws screen.pickedTile instead of the next wall
         // tile.
         DealLogic.drawFromWall(DealLogic.turn == 1 && (this.screen.usedMask & 32) > 0 ? this.screen.pickedTile : -1);
         // Seat state 4 skips the win test by forcing winType to 0.
         if (this.seats[DealLogic.turn].state == 4) {
            DealLogic.winType = 0;
         } else {
            DealLogic.checkWin(this.seats[DealLogic.turn].hand, DealLogic.drawnTile, 31);
         }

         this.holdTicks = 0;
         if (DealLogic.turn == 1) {
            // With bit 32 set a player win is scored at once; otherwise win flag 8 is raised and a
            // prompt is queued so the player can choose.
            if (DealLogic.winType != 0) {
               if ((this.screen.usedMask & 32) > 0) {
                  DealLogic.winner = 1;
                  DealLogic.checkWin(this.playerSeat.hand, DealLogic.drawnTile, 31);
                  DealLogic.scoreWin(this.playerSeat, DealLogic.drawnTile, 2 | DealLogic.winFlags);
                  this.screen.startMove(DealLogic.drawnTile, 0, DealLogic.turn == 1 ? 1 : DealLogic.turn, 1);
               } else {
                  this.moveFlags = 8;
                  this.screen.claimTile = DealLogic.drawnTile;
                  GameScreen.setPending(34);
               }
            } else {
               this.screen.checkKongTip();
            }
         } else if (DealLogic.winType != 0) {
            DealLogic.winner = DealLogic.turn;
            DealLogic.scoreWin(this.seats[DealLogic.winner], DealLogic.drawnTile, 2 | DealLogic.winFlags);
            this.screen.startMove(DealLogic.drawnTile, 0, DealLogic.turn, DealLogic.turn);
         }
      } else {
         ++this.holdTicks;
         if (this.holdTicks > 3 && DealLogic.turn != 1) {
            // chooseTile returns -1 when the seat makes a call instead of discarding, and
            // Pile.callType then says which; otherwise the avatar shows state 5 for three ticks
            // before the discard command is queued.
            this.seats[DealLogic.turn].shownTile = Pile.chooseTile(this.seats[DealLogic.turn], DealLogic.drawnTile, 2);
            if (this.seats[DealLogic.turn].shownTile == -1) {
               this.screen.startMove(DealLogic.drawnTile, Pile.callType, DealLogic.turn, DealLogic.turn);
            } else {
               this.setAvatarState(this.seats[DealLogic.turn], (byte)5, 3);
               GameCanvas.playOnce(this.screen.soundError);
               GameScreen.setPending(40);
            }
         }
      }

   }

   /**
    * Must be called with DealLogic.turn still set to the discarding seat, since both the player's
    * claim flags and the discard owner come from it.
    */
   public final void discardTile(byte tile) {
      if (DealLogic.turn != 1) {
         // (1 - turn) & 3 gives the player's distance from the discarder, times 16: turn 0 gives
         // 16, turn 2 gives 48 and turn 3 gives 32, so only a discard from seat 2 reaches the run
         // case in updateFlags.
         this.updateFlags(tile, (1 - DealLogic.turn & 3) << 4);
      }

      this.lastDiscard = tile;
      DealLogic.discards[DealLogic.discardCount] = this.lastDiscard;
      DealLogic.discardOwners[DealLogic.discardCount] = (byte)DealLogic.turn;
      ++DealLogic.discardCount;
      // The discard is also added to seenTiles, the per-suit record of tiles in view.
      DealLogic.seenTiles[this.lastDiscard >> 4] = DealLogic.addTile(DealLogic.seenTiles[this.lastDiscard >> 4], this.lastDiscard);
      this.winChecksLeft = this.pungChecksLeft = 3;
      this.chowCheckPending = true;
      // Once wallPos has passed wallEnd only win claims stay open: triple and run searches are
      // cleared and moveFlags keeps just its win bit.
      if (DealLogic.wallPos > DealLogic.wallEnd) {
         this.pungChecksLeft = 0;
         this.chowCheckPending = false;
         this.moveFlags &= 8;
      }

      GameScreen.setPending(35);
   }

   /**
    * Order of precedence: win claims from every other seat first (winChecksLeft), then triples or
    * fours (pungChecksLeft), then a run by the next seat. Counters keep progress so a declined
    * prompt resumes the search where it stopped.
    */
   public final boolean checkClaims() {
      while(this.winChecksLeft >= 1) {
         int seat;
         // Seats are tried as turn+3, turn+2 and turn+1 mod 4, e.g. turn 2 tests seats 1, 0, then
         // 3.
         if ((seat = DealLogic.turn + this.winChecksLeft & 3) == 1) {
            // For the player the decision was precomputed in updateFlags; the counter is
            // decremented before returning so a decline continues with the next seat.
            if ((this.moveFlags & 8) == 8) {
               --this.winChecksLeft;
               this.screen.claimTile = this.lastDiscard;
               GameScreen.setPending(34);
               return true;
            }
         } else {
            DealLogic.checkWin(this.seats[seat].hand, this.lastDiscard, 31);
            if (DealLogic.winType != 0) {
               this.seats[DealLogic.turn].shownTile = -1;
               DealLogic.winner = seat;
               // A discard win passes 1 plus only bit 8 of winFlags, while a self-drawn win in
               // playTurn passes 2 plus all of them.
               DealLogic.scoreWin(this.seats[DealLogic.winner], this.lastDiscard, 1 | DealLogic.winFlags & 8);
               this.screen.startMove(this.lastDiscard, 0, DealLogic.turn, seat);
               return true;
            }
         }

         --this.winChecksLeft;
      }

      int seat;
      while(this.pungChecksLeft >= 1) {
         seat = DealLogic.turn + this.pungChecksLeft & 3;
         // Declared seats are skipped, as they may not call.
         if (!this.seats[seat].declared) {
            if (seat == 1) {
               if ((this.moveFlags & 6) > 0) {
                  --this.pungChecksLeft;
                  this.screen.claimTile = this.lastDiscard;
                  GameScreen.setPending(34);
                  return true;
               }
            } else {
               byte choice;
               // The computer seat claims if chooseTile picks a tile or sets a call type; the
               // discard's owner byte then gets the claimant in bits 4 and 5 and bit 64 as the
               // claimed mark.
               if ((choice = Pile.chooseTile(this.seats[seat], this.lastDiscard, 33)) != -1 || Pile.callType > 0) {
                  this.seats[seat].shownTile = choice;
                  this.seats[DealLogic.turn].shownTile = -1;
                  this.screen.startMove(this.lastDiscard, Pile.callType, DealLogic.turn, seat);
                  DealLogic.discardOwners[DealLogic.discardCount - 1] |= seat << 4;
                  DealLogic.discardOwners[DealLogic.discardCount - 1] |= 64;
                  return true;
               }
            }
         }

         --this.pungChecksLeft;
      }

      if (this.chowCheckPending) {
         // Only the seat at turn-1 mod 4 may take a run, and it gets one offer, after all win and
         // triple checks.
         seat = DealLogic.turn - 1 & 3;
         if (this.seats[seat].declared) {
            return false;
         }

         if (seat == 1) {
            if ((this.moveFlags & 1) == 1) {
               this.chowCheckPending = false;
               this.screen.claimTile = this.lastDiscard;
               GameScreen.setPending(34);
               return true;
            }

            return false;
         }

         byte choice;
         if ((choice = Pile.chooseTile(this.seats[seat], this.lastDiscard, 49)) != -1) {
            this.seats[seat].shownTile = choice;
            this.seats[DealLogic.turn].shownTile = -1;
            this.screen.startMove(this.lastDiscard, Pile.callType, DealLogic.turn, seat);
            DealLogic.discardOwners[DealLogic.discardCount - 1] |= seat << 4;
            DealLogic.discardOwners[DealLogic.discardCount - 1] |= 64;
            return true;
         }
      }

      return false;
   }

   /**
    * Recomputes moveFlags from scratch for one discard; only the win bit is kept for a declared
    * player.
    */
   private void updateFlags(byte tile, int relation) {
      this.moveFlags = 0;
      DealLogic.checkWin(this.playerSeat.hand, tile, 31);
      if (DealLogic.winType != 0) {
         this.moveFlags |= 8;
      }

      if (this.playerSeat.declared) {
         return;
      }

      int suit = tile >> 4;
      int rank = tile & 15;
      // Case 48 has no break, so after testing for a run it falls through to the triple and four
      // tests that all relations share.
      switch(relation) {
      case 48:
         // Runs are only looked for in suits 0 to 2.
         if (suit < 3) {
            this.chowMask = DealLogic.chowStarts(this.playerSeat.hand[suit], rank);
            if (this.chowMask > 0) {
               this.moveFlags |= 1;
            }
         }
      case 0:
      case 16:
      case 32:
      default:
         long mask;
         // Each rank has four bits in its suit word; both low bits set raises the triple flag, and
         // all three low bits the four-of-a-kind flag.
         if ((this.playerSeat.hand[suit] & (mask = 3L << (rank << 2))) == mask) {
            this.moveFlags |= 2;
         }

         if ((this.playerSeat.hand[suit] & (mask = 7L << (rank << 2))) == mask) {
            this.moveFlags |= 4;
         }

      }
   }

   /**
    * Builds the player's meld chosen from the prompt: kind 1 a run, 2 a triple, 4 a four of a
    * kind; other kinds only reset the view. Each path records the meld code, starts the move
    * animation and rebuilds handTiles.
    */
   public final void applyMove(int tile, int kind) {
      int suit = tile >> 4;
      int rank = tile & 15;
      int discardSuit = this.lastDiscard >> 4;
      int discardRank = this.lastDiscard & 15;
      long mask = 0L;
      DealLogic.winType = 0;
      switch(kind) {
      case 1:
         // The discard joins the hand first; 273L has the low bit set in three neighbouring
         // nibbles, so shifting it by rank*4 takes one tile each of rank, rank+1 and rank+2.
         this.playerSeat.hand[discardSuit] = DealLogic.addTile(this.playerSeat.hand[discardSuit], discardRank);
         this.playerSeat.hand[discardSuit] = DealLogic.subtractTiles(this.playerSeat.hand[discardSuit], 273L << (rank << 2));
         ++this.playerSeat.meldCount;
         this.playerSeat.melds[this.playerSeat.meldCount] = (256 | discardSuit << 4 | rank);
         DealLogic.discardOwners[DealLogic.discardCount - 1] |= 16;
         DealLogic.discardOwners[DealLogic.discardCount - 1] |= 64;
         this.screen.startMove(this.lastDiscard, this.playerSeat.melds[this.playerSeat.meldCount], DealLogic.turn, 1);
         // drawnTile -1 leaves the player with a discard still to make and no drawn tile to show.
         DealLogic.drawnTile = -1;
         break;
      case 2:
         this.playerSeat.hand[discardSuit] = DealLogic.subtractTiles(this.playerSeat.hand[discardSuit], 3L << (discardRank << 2));
         ++this.playerSeat.meldCount;
         this.playerSeat.melds[this.playerSeat.meldCount] = 512 | this.lastDiscard;
         DealLogic.discardOwners[DealLogic.discardCount - 1] |= 16;
         DealLogic.discardOwners[DealLogic.discardCount - 1] |= 64;
         this.screen.startMove(this.lastDiscard, this.playerSeat.melds[this.playerSeat.meldCount], DealLogic.turn, 1);
         DealLogic.drawnTile = -1;
         break;
      case 4:
         if (1 == DealLogic.turn) {
            // Merges the drawn tile into the hand so the four-of-a-kind test below sees it.
            if (DealLogic.drawnTile > 0) {
               this.playerSeat.hand[DealLogic.drawnSuit] = DealLogic.addTile(this.playerSeat.hand[DealLogic.drawnSuit], DealLogic.drawnRank);
               DealLogic.drawnTile = -1;
            }

            mask = 15L << (rank << 2);
            // With fewer than four bits set the tile must upgrade an existing triple, so the meld
            // with code 512|tile is rewritten as 768|tile.
            if ((this.playerSeat.hand[suit] & mask) != mask) {
               // upgrade an existing triple to four of a kind
               this.playerSeat.hand[suit] = DealLogic.subtractTiles(this.playerSeat.hand[suit], 1L << (rank << 2));
               int meldCode = 512 | tile;

               for(int slot = 1; slot <= this.playerSeat.meldCount; ++slot) {
                  if (this.playerSeat.melds[slot] == meldCode) {
                     this.playerSeat.melds[slot] = 768 | tile;
                     this.screen.startMove(tile, this.playerSeat.melds[slot], 1, 1);
                     break;
                  }
               }
            } else {
               // All four copies in hand form a concealed set, recorded with its own meld code.
               this.playerSeat.hand[suit] = DealLogic.subtractTiles(this.playerSeat.hand[suit], mask);
               ++this.playerSeat.meldCount;
               this.playerSeat.melds[this.playerSeat.meldCount] = 2816 | tile;
               this.screen.startMove(tile, this.playerSeat.melds[this.playerSeat.meldCount], 1, 1);
            }
         } else {
            // Claiming another seat's discard: three tiles come from the hand and the discard
            // completes the set.
            this.playerSeat.hand[discardSuit] = DealLogic.subtractTiles(this.playerSeat.hand[discardSuit], 7L << (discardRank << 2));
            ++this.playerSeat.meldCount;
            this.playerSeat.melds[this.playerSeat.meldCount] = 768 | this.lastDiscard;
            DealLogic.discardOwners[DealLogic.discardCount - 1] |= 16;
            DealLogic.discardOwners[DealLogic.discardCount - 1] |= 64;
            this.screen.startMove(this.lastDiscard, this.playerSeat.melds[this.playerSeat.meldCount], DealLogic.turn, 1);
            DealLogic.drawnTile = -1;
         }

         DealLogic.kanPending = false;
      }

      this.seats[DealLogic.turn].shownTile = -1;
      this.selectedIndex = 0;
      DealLogic.updateHand(this.playerSeat.hand);
   }

   /**
    * Key handling for the tile-choice prompt: it keeps the cursor moves of handleKey, and the
    * select key stores the chosen index and tile on the screen before queuing a command picked
    * from screen.chosen.
    */
   public final void handleCommand(int key) {
      switch(key) {
      case -7:
         GameScreen.setPending(48);
         return;
      case -5:
      case 53:
         this.screen.dropIndex = this.selectedIndex;
         if (this.selectedIndex == DealLogic.handCount) {
            this.screen.chosenTile = DealLogic.drawnTile;
         } else {
            this.screen.chosenTile = DealLogic.handTiles[this.selectedIndex];
         }

         switch(this.screen.chosen) {
         case 0:
         case 2:
            GameScreen.setPending(50);
            return;
         case 1:
            GameScreen.setPending(53);
            return;
         default:
            return;
         }
      case -4:
      case 54:
         this.selectedIndex = GameCanvas.wrapIncrement(this.selectedIndex, DealLogic.handCount + (DealLogic.drawnTile > 0 ? 1 : 0), true);
         return;
      case -3:
      case 52:
         this.selectedIndex = GameCanvas.wrapDecrement(this.selectedIndex, DealLogic.handCount + (DealLogic.drawnTile > 0 ? 1 : 0), true);
         return;
      case -2:
      case -1:
      case 50:
      case 56:
         if (DealLogic.handCount > 7) {
            if (this.selectedIndex >= 7) {
               this.selectedIndex -= 7;
            } else {
               this.selectedIndex += 7;
               if (this.selectedIndex >= DealLogic.handCount) {
                  this.selectedIndex = DealLogic.handCount - 1;
               }
            }
         }
      }

   }

   /**
    * Reads 8 row offsets, then 88 records of a short x and two bytes; any read error stops the
    * load and leaves the rest of the arrays zero.
    */
   public final void loadTables(DataInputStream stream) {
      try {
         this.xCoords = new short[88];
         this.rowOffsets = new byte[8];
         this.frameOffsetX = new byte[88];
         this.frameStates = new byte[88];

         int index;
         for(index = 0; index < 8; ++index) {
            this.rowOffsets[index] = stream.readByte();
         }

         for(index = 0; index < 88; ++index) {
            this.xCoords[index] = stream.readShort();
            this.frameOffsetX[index] = stream.readByte();
            this.frameStates[index] = stream.readByte();
         }
      } catch (Exception ignored) {
      }
   }

   public final void resetAvatars(int avatar) {
      // Setting state to -2 first forces setAvatarState to see a change, so the frame is re-chosen
      // even if the pile was already in state 0.
      this.seats[0].state = -2;
      this.setAvatarState(this.seats[0], (byte)0, 0);
      this.seats[3].avatar = (byte)avatar;
      this.seats[3].state = -2;
      this.setAvatarState(this.seats[3], (byte)0, 0);
      this.seats[2].state = -2;
      this.setAvatarState(this.seats[2], (byte)0, 0);
   }

   /**
    * State 4 is sticky and can only be left for state 0; entering a new state picks the first
    * frame in the avatar's block tagged with it, or keeps the old frame if none is.
    */
   public final void setAvatarState(Pile pile, byte state, int ticks) {
      if (pile.state != 4 || state == 0) {
         pile.stateTicks = ticks;
         if (pile.state != state) {
            pile.state = state;
            // each avatar owns eleven consecutive frames in the tables
            int slot = (pile.avatar - 1) * 11;

            for(int frame = 0; frame < 11; ++frame) {
               if (this.frameStates[slot] == state) {
                  pile.frame = (byte)frame;
                  return;
               }

               ++slot;
            }
         }

      }
   }

   /**
    * Called once per draw: while ticks remain it steps to the next frame of the same state,
    * wrapping within the avatar's eleven frames, and at zero it returns the avatar to state 0.
    */
   private void advanceState(Pile pile) {
      if (pile.stateTicks <= 0) {
         this.setAvatarState(pile, (byte)0, 0);
      } else {
         --pile.stateTicks;

         for(int step = 1; step <= 11; ++step) {
            int frame;
            if ((frame = pile.frame + step) >= 11) {
               frame -= 11;
            }

            int slot = frame + (pile.avatar - 1) * 11;
            if (this.frameStates[slot] == pile.state) {
               pile.frame = (byte)frame;
               return;
            }
         }

      }
   }

   private void drawAvatar(Pile pile, int offsetX, int offsetY) {
      this.imageBank.select(0 + pile.avatar - 1);
      int slot = pile.frame + (pile.avatar - 1) * 11;
      // frameOffsetX is read unsigned through & 255; the source rectangle starts at the previous
      // frame's x and spans the gap to this frame's x.
      GameCanvas.drawClipped(this.imageBank.image, (255 & this.frameOffsetX[slot]) + offsetX, 150 - this.rowOffsets[pile.avatar - 1] + offsetY, this.xCoords[slot - 1], 0, this.xCoords[slot] - this.xCoords[slot - 1], this.imageBank.image.getHeight());
      this.advanceState(pile);
   }
}
