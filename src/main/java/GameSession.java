/*
 * Holds the player's game state and behaviour on top of Combatant: attributes and gear bonuses,
 * the 51-entry item slot array, quests, experience and gold, attack phases, skill effect sprites
 * and status effect flags. Static tables and counters are shared by every instance: skill
 * animation rows, the dialogue speaker table, the Unit sprite pool cursors, the active skill
 * timers and the equipment links. The rest belongs to one session, and collectSet applies its
 * result to GameCanvas.player. Item, gear and collection changes lead to recalcStats, which
 * rebuilds the bonuses from slots 0 to 2 and from completed sets, then derives max HP and attack.
 * Skill casts take free sprites from Unit.units and record timers in activeSkills;
 * rebuildCombatEffects later ages those timers, moves looping sprites onto the player and lists
 * the active effects that getSkillId and getSkillParam expose. A quest is built in currentQuest by
 * showQuest or updateQuest, filled by the setters, then stored by addQuest.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameSession extends Combatant {
   /**
    * Rows hold animation numbers. Rows 0 to 3, 15 to 18 and 11 to 14 are the attack frames per
    * facing for tierLevel up to 4, 5 to 7 and above 7. Their lengths of 3, 4 and 5 are one more
    * than getAttackPhaseCount returns, so attackPhase can reach every entry and no further. Row 4
    * is read by getY per weapon facing, and row 8 gives the death animation used by onDeath.
    */
   public static final byte[][] skillAnimTable = new byte[][]{
      {2, 3, 5}, {11, 12, 14}, {20, 21, 23}, {29, 30, 32}, {8, 17, 26, 35}, {38, 38, 38, 38}, {6, 15, 24, 33}, {38, 38, 38, 38},
      {36}, {38}, {38}, {47, 3, 5, 4, 51}, {48, 12, 14, 13, 52}, {49, 21, 23, 22, 53}, {50, 30, 32, 31, 54}, {2, 3, 4, 7},
      {11, 12, 13, 16}, {20, 21, 22, 25}, {29, 30, 31, 34}
   };
   /**
    * Row of speakerTable read by getSpeakerName, getSpeakerPortrait and showSpeakerLine; it must
    * be set to a valid row before any of them runs.
    */
   public static int currentSpeaker;
   public static int selectedMode = 1;
   public static int selectedSlot = 0;
   /**
    * Each row is a speaker name, a line of text that may be empty, and on some rows a portrait
    * number stored as a string. getSpeakerPortrait parses that third entry, so row 11 yields 3 and
    * a two-entry row yields -1.
    */
   private static String[][] speakerTable = new String[][]{
      {"\u5218\u5907", "", "0"},
      {"\u5173\u7fbd", "", "1"},
      {"\u5f20\u98de", "", "2"},
      {"\u6751\u6c11", "\u73b0\u5728\u5929\u4e0b\u5927\u4e71\uff0c\u4ec0\u4e48\u65f6\u5019\u624d\u80fd\u7ed3\u675f\u554a\uff01"},
      {"\u6751\u6c11", "\u6211\u7684\u5f1f\u5f1f\u53bb\u5f53\u5175\u4e86\uff0c\u5df2\u7ecf\u4e09\u5e74\u6ca1\u6d88\u606f\u4e86\uff0c\u4e0d\u77e5\u662f\u6b7b\u662f\u6d3b\u3002"},
      {"\u5987\u4eba", "\u73b0\u5728\u5230\u5904\u90fd\u5728\u6253\u4ed7\uff0c\u4ec0\u4e48\u65f6\u5019\u662f\u4e2a\u5934\u554a\u3002"},
      {"\u5973\u5b69", "\u4f60\u8bf4\u662f\u6211\u6f02\u4eae\u8fd8\u662f\u90a3\u8fb9\u7684\u8001\u677f\u5a18\u6f02\u4eae\uff1f\u5f53\u7136\u662f\u6211\u4e86\u3002\u54c8\u54c8\uff01"},
      {"\u544a\u793a", "\u56e0\u9ec4\u5dfe\u4e71\u8d3c\u7316\u7357\uff0c\u805a\u4f17\u6ecb\u6270\u56db\u65b9\uff0c\u4eca\u62db\u52df\u4e61\u91cc\u58ee\u58eb\u7ec4\u6210\u4e49\u519b\uff0c\u5171\u527f\u8d3c\u5bc7\uff0c\u4ee5\u4fdd\u5dde\u53bf\u767e\u59d3\u3002\u5e7d\u5dde\u592a\u5b88  \u5218\u7109"},
      {"\u5173\u5361", "\u524d\u65b9\u7531\u5f20\u89d2\u628a\u5b88\uff0c\u5efa\u8bae\u7b49\u7ea75\u7ea7\u3002"},
      {"\u5173\u5361", "\u524d\u65b9\u7531\u5415\u5e03\u628a\u5b88\uff0c\u5efa\u8bae\u7b49\u7ea712\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u96cc\u96c4\u53cc\u80a1\u5251\u3002"},
      {"\u5173\u5361", "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e09\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u4e8e\u7981\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a15\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u9634\u9633\u53cc\u80a1\u5251\u3002"},
      {"\u5546\u4eba", "\u7ae5\u53df\u65e0\u6b3a\uff0c\u4ef7\u683c\u516c\u9053\u3002", "3"},
      {"\u5f20\u89d2", ""},
      {"\u8463\u5353", "", "4"},
      {"\u767e\u59d3", "\u88c5\u5907\u53ef\u4ee5\u7528\u5f3a\u5316\u77f3\u8fdb\u884c\u5f3a\u5316\uff0c\u5f3a\u5316\u7b49\u7ea7\u8d8a\u9ad8\u8d8a\u5f3a\u3002"},
      {"\u767e\u59d3", "\u542c\u8bf4\u9ec4\u5dfe\u8d3c\u9996\u9886\u5f20\u89d2\u6709\u672c\u5929\u4e66\u53eb\u300a\u592a\u5e73\u8981\u672f\u300b\uff0c\u4e0d\u77e5\u4f60\u83b7\u5f97\u4e86\u6ca1\u6709\u3002"},
      {"\u767e\u59d3", "\u88c5\u5907\u53ef\u4ee5\u9576\u5d4c\u4e0a\u9576\u5d4c\u77f3\uff0c\u66b4\u51fb\u3001\u5438\u8840\u3001\u7729\u6655\u7b49\u7279\u6b8a\u6548\u679c\u90fd\u5f88\u5f3a\u5927\u3002"},
      {"\u767e\u59d3", "\u5c0f\u6c9b\u3001\u5f90\u5dde\u548c\u4e0b\u90b3\u662f\u4e09\u5ea7\u76f8\u8fde\u7684\u57ce\u3002"},
      {"\u767e\u59d3", "\u6bcf\u6b21\u6253\u4ed7\u4e4b\u524d\u6700\u597d\u6362\u4e0a\u6700\u5f3a\u7684\u88c5\u5907\uff0c\u8fd9\u6837\u4f1a\u6bd4\u8f83\u987a\u5229\u3002"},
      {"\u8881\u7ecd", "\u8fdb\u653b\u8fd8\u662f\u540e\u9000\u5462\uff1f\u8fdb\u653b\uff01\u5168\u519b\u8fdb\u653b\uff01\u54e6\uff0c\u8fd8\u662f\u540e\u9000\u5427\u3002\u54ce\u5440\uff0c\u505a\u4e2a\u51b3\u5b9a\u53ef\u771f\u96be\uff01", "5"},
      {"\u66f9\u64cd", "\u73b0\u5728\u662f\u76df\u53cb\uff0c\u5c06\u6765\u53ef\u5c31\u4e0d\u4e00\u5b9a\u4e86\uff0c\u4e00\u5207\u90fd\u662f\u4e3a\u4e86\u751f\u5b58\uff0c\u7384\u5fb7\u516c\uff0c\u5982\u679c\u6211\u4eec\u4ee5\u540e\u6210\u4e86\u654c\u4eba\uff0c\u4f60\u53ef\u4e0d\u8981\u602a\u6211\u3002", "6"},
      {"\u516c\u5b59\u74d2", "\u867d\u7136\u73b0\u5728\u7684\u8054\u76df\u5f88\u677e\u6563\uff0c\u4f46\u662f\u65e2\u7136\u662f\u8054\u76df\u7684\u4e00\u5458\uff0c\u6211\u5c31\u4f1a\u5168\u529b\u4ee5\u8d74\u7684\u3002\u7384\u5fb7\uff0c\u4f60\u4e5f\u8981\u52aa\u529b\u3002"},
      {"\u9676\u8c26", "\u957f\u5e74\u6218\u4e71\uff0c\u6700\u82e6\u7684\u662f\u5dde\u90e1\u7684\u767e\u59d3\u554a\uff0c\u8981\u8d76\u5feb\u7ed3\u675f\u8fd9\u6218\u4e71\u3002"},
      {"\u8bf8\u4faf", "\u5929\u4e0b\u7b2c\u4e00\u7684\u5415\u5e03\u504f\u504f\u662f\u6211\u4eec\u7684\u654c\u4eba\uff0c\u54ce\u5440\uff0c\u8fd9\u4ed7\u6ca1\u6cd5\u6253\u4e86\u3002"},
      {"\u8bf8\u4faf", "\u542c\u8bf4\u5415\u5e03\u6240\u9a91\u7684\u662f\u5929\u4e0b\u7b2c\u4e00\u540d\u9a6c---\u8d64\u5154\u3002\u6211\u8981\u662f\u80fd\u6709\u4e00\u5339\u5c31\u597d\u4e86\u3002"},
      {"\u8bf8\u4faf", "\u96c6\u9f50\u56db\u79cd\u4e66\u7c4d\u4f1a\u6709\u989d\u5916\u5956\u52b1\u3002\u54c8\u54c8\uff0c\u6211\u4e5f\u8981\u53bb\u6536\u96c6\u4e86\u3002"},
      {"\u534e\u96c4", ""},
      {"\u5415\u5e03", "", "7"},
      {"\u8c82\u8749", "", "8"},
      {"\u4e8e\u7981", ""},
      {"\u767e\u59d3", "\u542c\u8bf4\u4e16\u95f4\u6d41\u4f20\u7740\u56db\u5757\u795e\u5947\u7684\u5b9d\u7389\uff0c\u5982\u679c\u90fd\u83b7\u5f97\u4e86\uff0c\u4f1a\u6709\u9644\u52a0\u5956\u52b1\u3002"},
      {"\u767e\u59d3", "\u5f90\u5dde\u662f\u6218\u7565\u8981\u5730\uff0c\u4e00\u5b9a\u662f\u8bf8\u4faf\u4e89\u593a\u7684\u7126\u70b9\uff0c\u8fd9\u91cc\u7684\u767e\u59d3\u53ef\u8981\u906d\u6b83\u4e86\u3002"},
      {"\u767e\u59d3", "\u5929\u4e0b\u7b2c\u4e00\u6b66\u5c06\u5f53\u7136\u662f\u5415\u5e03\uff0c\u5982\u679c\u8c01\u80fd\u6536\u670d\u4ed6\u505a\u526f\u5c06\u7684\u8bdd\uff0c\u8fd8\u6101\u5929\u4e0b\u4e0d\u5b9a\uff01"},
      {"\u767e\u59d3", "\u5929\u4e0b\u7b2c\u4e00\u7f8e\u5973\u5f53\u7136\u662f\u8c82\u8749\u4e86\uff0c\u4e0d\u8fc7\u597d\u50cf\u5979\u548c\u5415\u5e03\u5931\u6563\u4e86\uff0c\u4e0d\u77e5\u5979\u957f\u4ec0\u4e48\u6837\u5b50\uff0c\u6211\u82e5\u80fd\u770b\u4e0a\u4e00\u773c\uff0c\u5c31\u662f\u6b7b\u4e5f\u503c\u4e86\u3002"},
      {"\u767e\u59d3", "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u6731\u96c0\u7ffc\uff0c\u5177\u4f53\u5730\u70b9\u561b\uff0c\u5475\u5475\uff0c\u600e\u4e48\u80fd\u544a\u8bc9\u4f60\u5462\u3002"},
      {"\u767e\u59d3", "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u9752\u9f99\u80c6\uff0c\u5177\u4f53\u5730\u70b9\u6211\u4e5f\u4e0d\u77e5\u9053\u3002\u5475\u5475\uff0c\u60f3\u8981\u7684\u8bdd\u5c31\u8981\u7ec6\u5fc3\u5bfb\u627e\u4e86\u3002"},
      {"\u767e\u59d3", "\u4e3b\u516c\u8981\u548c\u66f9\u64cd\u51b3\u6218\u4e86\uff0c\u53ea\u662f\u4e3b\u516c\u603b\u662f\u4e3e\u68cb\u4e0d\u5b9a\uff0c\u54ce\uff0c\u6211\u4f30\u8ba1\u8fd9\u4ed7\u8981\u8f93\u3002"},
      {"\u7eaa\u7075", ""},
      {"\u8bb8\u891a", ""},
      {"\u8340\u5f67", ""},
      {"\u7530\u4e30", "\u4e3b\u516c\u4e0d\u542c\u6211\u7684\u529d\u544a\uff0c\u975e\u8981\u548c\u66f9\u64cd\u786c\u62fc\uff0c\u6211\u4f5c\u4e3a\u4e3b\u516c\u7684\u8c0b\u58eb\u771f\u7684\u6ca1\u529e\u6cd5\u3002"},
      {"\u6cae\u6388", "\u8fd9\u6b21\u8fdb\u653b\u5982\u679c\u4e3b\u516c\u5168\u542c\u6211\u7684\u5c31\u4f1a\u5927\u529f\u544a\u6210\u4e86\uff0c\u4e0d\u8981\u542c\u7530\u4e30\u8001\u5934\u7684\uff0c\u54c8\u54c8\u3002"},
      {"\u90ed\u56fe", "\u5f20\u5408\u548c\u9ad8\u89c8\u4e24\u4e2a\u4eba\u603b\u548c\u6211\u8fc7\u4e0d\u53bb\uff0c\u5f97\u60f3\u4e2a\u529e\u6cd5\u89e3\u51b3\u6389\u4ed6\u4eec\uff0c\u54fc\u54fc..."},
      {"\u5ba1\u914d", "\u6211\u770b\u8fd9\u6b21\u548c\u66f9\u64cd\u6253\u4e00\u5b9a\u4f1a\u5931\u8d25\u7684\uff0c\u8fd8\u662f\u65e9\u70b9\u5b89\u6392\u4ee5\u540e\u7684\u4e8b\u5427\uff0c\u54e6\uff0c\u4f60\u53ef\u522b\u544a\u8bc9\u6211\u5bb6\u4e3b\u516c\u3002"},
      {"\u9022\u7eaa", "\u8981\u8ba9\u6211\u6253\u4ed7\uff0c\u5176\u5b9e\u6211\u6839\u672c\u5c31\u4e0d\u61c2\u3002"},
      {"\u5f20\u5408", "\u4e3a\u4e86\u4e3b\u516c\u7684\u9738\u4e1a\uff0c\u6211\u4f1a\u5168\u529b\u4ee5\u8d74\u7684\u3002"},
      {"\u9ad8\u89c8", "\u6211\u548c\u5f20\u5408\u5c06\u519b\u4e3a\u4e3b\u516c\u5356\u547d\uff0c\u53ea\u662f\u603b\u6709\u4eba\u5728\u80cc\u5730\u91cc\u8bf4\u6211\u4eec\u7684\u574f\u8bdd\u3002\u54ce\uff0c\u771f\u8ba9\u4eba\u65e0\u5948\u3002"},
      {"\u989c\u826f", ""},
      {"\u6587\u4e11", ""},
      {"\u6df3\u4e8e\u743c", "\u8981\u8bf4\u559d\u9152\uff1f\u54c8\u54c8\uff0c\u6211\u53ef\u4ece\u6765\u6ca1\u6015\u8fc7\u8c01\uff0c\u4e0d\u4fe1\u54b1\u4fe9\u8bd5\u8bd5\u3002"},
      {"\u5b88\u5c06", ""},
      {"\u8d75\u4e91", "", "9"},
      {"\u767e\u59d3", "\u5929\u4e0b\u7684\u540d\u9a6c\u5417\uff1f\u6211\u53ef\u4e0d\u61c2\uff0c\u4f60\u8981\u60f3\u83b7\u5f97\u6700\u65b0\u7684\u6d88\u606f\uff0c\u5c31\u8981\u5411\u5927\u57ce\u5e02\u524d\u8fdb\uff0c\u6211\u4eec\u8fd9\u662f\u5c0f\u5730\u65b9\u3002"},
      {"\u767e\u59d3", "\u65b0\u91ce\u662f\u4e2a\u5c0f\u57ce\uff0c\u8981\u60f3\u4e45\u5b88\uff0c\u80af\u5b9a\u662f\u5b88\u4e0d\u4f4f\u7684\u3002"},
      {"\u767e\u59d3", "\u6c5f\u590f\u662f\u957f\u6c5f\u8fb9\u4e0a\u7684\u91cd\u9547\uff0c\u5411\u4e0a\u53ef\u4ee5\u653b\u8346\u5dde\uff0c\u5411\u4e0b\u53ef\u4ee5\u53d6\u4e1c\u5434\uff0c\u8bf8\u4faf\u4e3a\u4e86\u4e89\u593a\u5730\u76d8\u4f1a\u4e0d\u4f1a\u6253\u5230\u8fd9\u91cc\u5462\uff01"},
      {"\u5f90\u5eb6", ""},
      {"\u66f9\u4ec1", ""},
      {"\u590f\u4faf\u6566", "", "10"},
      {"\u95e8\u7ae5", ""},
      {"\u8bf8\u845b\u4eae", "", "11"},
      {"\u9ec4\u5fe0", "", "12"},
      {"\u9a6c\u8d85", "", "13"},
      {"\u5b59\u6743", "\u7384\u5fb7\u516c\uff0c\u8fdc\u9053\u800c\u6765\uff0c\u54c8\u54c8\uff0c\u597d\u597d\u5728\u6211\u4e1c\u5434\u73a9\u73a9\u5427\u3002", "14"},
      {"\u5b59\u5c1a\u9999", "", "15"},
      {"\u767e\u59d3", "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u767d\u864e\u7259\uff0c\u96c6\u9f50\u56db\u4efd\u79d8\u5b9d\u4f1a\u6709\u7279\u6b8a\u5c5e\u6027\u5956\u52b1\u3002"},
      {"\u767e\u59d3", "\u540d\u9a6c\u201c\u7684\u5362\u201d\u4f60\u5df2\u7ecf\u83b7\u5f97\u4e86\u5417\uff1f\u54e6\uff0c\u771f\u8ba9\u4eba\u7fa1\u6155\u554a\u3002"},
      {"\u58eb\u5175", ""},
      {"\u5c06\u9886", "\u522b\u5728\u6211\u9762\u524d\u6643\u6765\u6643\u53bb\u7684\uff0c\u6211\u53ef\u662f\u8bf4\u771f\u7684\u3002"},
      {"\u9c81\u8083", ""},
      {"\u5218\u7426", ""},
      {"\u5468\u745c", "\u7384\u5fb7\u516c\uff0c\u522b\u6765\u65e0\u6059\u554a\u3002"},
      {"\u5f20\u662d", ""},
      {"\u8c0b\u58eb", ""},
      {"\u865e\u7ffb", "\u6211\u662f\u4e3b\u516c\u91cd\u8981\u8c0b\u58eb\uff0c\u54c8\u54c8\u3002"},
      {"\u859b\u7efc", "\u6211\u624d\u662f\u4e3b\u516c\u91cd\u8981\u8c0b\u58eb\uff0c\u5475\u5475\u3002"},
      {"\u9646\u7ee9", "\u4e3b\u516c\u7684\u8c0b\u58eb\u561b\uff0c\u6211\u53ef\u662f\u5f88\u91cd\u8981\u7684\u54e6\u3002"},
      {"\u9ec4\u76d6", ""},
      {"\u5218\u748b", ""},
      {"\u53f8\u9a6c\u61ff", ""},
      {"\u767e\u59d3", "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u7384\u6b66\u7532\uff0c\u96c6\u9f50\u56db\u4efd\u79d8\u5b9d\u4f1a\u6709\u7279\u6b8a\u5c5e\u6027\u5956\u52b1\u3002"},
      {"\u767e\u59d3", "\u56db\u4efd\u5b9d\u7389\u5206\u522b\u662f\u9634\u7389\u3001\u9633\u7389\u3001\u51b0\u7389\u548c\u708e\u7389\uff0c\u6069\uff0c\u6211\u5c31\u77e5\u9053\u8fd9\u4e48\u591a\u4e86\u3002"},
      {"\u767e\u59d3", "\u9ec4\u5fe0\u662f\u8fdc\u8fd1\u95fb\u540d\u7684\u540d\u5c06\uff0c\u8981\u662f\u80fd\u6536\u670d\u4ed6\uff0c\u4f60\u4e00\u5b9a\u80fd\u6210\u5c31\u4e00\u756a\u4e8b\u4e1a\u3002"},
      {"\u767e\u59d3", "\u8bf8\u4faf\u4eec\u53ea\u77e5\u9053\u4e89\u9738\uff0c\u6211\u4eec\u8fd9\u4e9b\u767e\u59d3\u771f\u53ef\u601c\u554a\u3002"},
      {"\u767e\u59d3", "\u5434\u4faf\u4e4b\u59b9\u5f88\u6f02\u4eae\uff0c\u4f60\u89c1\u8fc7\u4e86\u6ca1\u6709\u3002"},
      {"\u767e\u59d3", "\u54c8\u54c8\uff0c\u6211\u4eec\u4e1c\u5434\u5f88\u7f8e\u5427\u3002"},
      {"\u767e\u59d3", "\u6211\u4ec0\u4e48\u4e5f\u4e0d\u4f1a\u8bf4\u7684\u3002"},
      {"\u767e\u59d3", "\u4e0d\u77e5\u4f60\u53d1\u73b0\u4e86\u6ca1\u6709\uff0c\u8fd9\u57ce\u91cc\u5230\u5904\u9690\u85cf\u7740\u5371\u673a\u3002\u54c8\u54c8\uff0c\u9a97\u4f60\u7684\u3002"},
      {"\u767e\u59d3", "\u8fd9\u91cc\u5df2\u7ecf\u662f\u897f\u5ddd\u7684\u5730\u754c\u4e86\u3002"},
      {"\u5415\u8303", ""},
      {"\u590f\u4faf\u6770", ""},
      {"\u5f20\u8fbd", ""},
      {"\u590f\u4faf\u6e0a", ""},
      {"\u767e\u59d3", "\u6b22\u8fce\u6765\u5230\u6210\u90fd\uff0c\u5218\u5907\u5927\u4eba\u662f\u8d24\u5fb7\u4e4b\u4eba\uff0c\u6210\u90fd\u767e\u59d3\u5f88\u6b22\u8fce\u60a8\u3002"},
      {"\u767e\u59d3", "\u4f60\u80fd\u6765\u5230\u8fd9\u91cc\uff0c\u60f3\u5fc5\u5df2\u7ecf\u7ecf\u5386\u5f88\u957f\u65f6\u95f4\u7684\u5192\u9669\u4e86\u5427\u3002"},
      {"\u767e\u59d3", "\u8fd9\u91cc\u8fdc\u79bb\u6218\u4e71\uff0c\u770b\u770b\u8fd9\u91cc\u6f02\u4eae\u4e0d\uff1f"},
      {"\u767e\u59d3", "\u522b\u95ee\u6211\uff0c\u6211\u4ec0\u4e48\u90fd\u4e0d\u77e5\u9053\u3002"},
      {"\u767e\u59d3", "\u6253\u602a\u7ec3\u7ea7\u624d\u662f\u738b\u9053\u3002"},
      {"\u5173\u5361", "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e24\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u66f9\u4ec1\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a30\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u4e7e\u5764\u53cc\u80a1\u5251\u3002"},
      {"\u5173\u5361", "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e09\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u66f9\u64cd\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a38\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u5929\u5730\u53cc\u80a1\u5251\u3002"},
      {"\u5173\u5361", "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e03\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u590f\u4faf\u6566\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a50\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u7ec8\u6781\u53cc\u80a1\u5251\u3002"}
   };
   public static int pendingStage = -1;
   public static int mainSpriteIndex;
   public static short[][] spawnTable = new short[][]{
      {0, -1, 0, 9}
   };
   /**
    * Indexed by a quest target id when addQuestProgress builds its pickup notification.
    */
   private static String[] taskNames = new String[]{
      ""
   };
   public static boolean shareExp = false;
   /**
    * Effect sprites queued for drawing. The field is created lazily by getEffectQueue or
    * queueSprite and set back to null by resetSession, so readers go through getEffectQueue rather
    * than the field.
    */
   private static Vector spriteQueue;
   /**
    * slotLimit below is 48 + 3 = 51. Indices 0 to 2 are the gear entries recalcStats reads, and 3
    * to 50 form the backpack that getAllySlot, compactSlots, the stacking code and countItems
    * scan.
    */
   public static int slotCount = 48;
   /**
    * baseSpriteIndex is the template sprite that new pool entries copy and that direct casts
    * reuse. spriteStartIndex is where each free-sprite search restarts, spriteCursor is the
    * current search position, and spriteCapacity is the current length of Unit.units.
    */
   public static int baseSpriteIndex;
   public static int spriteStartIndex;
   public static int spriteCursor;
   public static int spriteCapacity;
   public static int slotLimit = slotCount + 3;
   public static boolean visible = true;
   /**
    * Each row is a pair of link kind and slot. initItemTable fills rows 0 to 3. An ItemData whose
    * state holds a row index is linked to that row, and clearItemEquip resets the row to (0, -1).
    */
   public static int[][] equipSlots = new int[8][2];
   /**
    * Percent of max HP below which updateRegen uses a potion automatically; 400 of 1050 HP is 38
    * percent, which triggers it.
    */
   private static int autoPotionThreshold = 40;
   /**
    * Entries are int[3] arrays of type, id and count, added to the backpack by applyPendingItems.
    */
   public static Vector pendingItems = new Vector();
   /**
    * Rows are (skill id, pool sprite index) and are paired with activeSkillTimes rows of (start
    * time, duration), both indexed by the slot given to startSkillTimer. A row expires once its
    * duration is smaller than the time since its start: with start 1000 and duration 30000 that
    * happens once now passes 31000.
    */
   private static int[][] activeSkills = new int[26][2];
   private static long[][] activeSkillTimes = new long[26][2];
   /**
    * Hit counter raised by onAttackHit and reset by updateRegen after 3000 ms without a hit.
    */
   public static int comboCount = 0;
   /**
    * TextChain entries for skill 13 effects whose later stage has not yet finished; null until the
    * first such cast and again after resetSession.
    */
   private static Vector activeEffects;
   public static boolean weaponEquipped;
   public static int tickCount = 0;
   /**
    * Time of the last attack hit, compared in updateRegen to expire the combo.
    */
   private static long lastInputTime = 0L;
   public static boolean advancedTier = false;
   /**
    * Copied from the hits of the item in slot 0 by recalcStats. It chooses the attack frame rows
    * and the phase count, and advancedTier is true when it exceeds 7.
    */
   public static byte tierLevel = 0;
   /**
    * -1 means no choice; any other value indexes slotRowMap to fill equipSlots row 3.
    */
   private static int selectedSlotIndex = -1;
   public static boolean autoRefill;
   /**
    * Refers to the same array as ItemData.slotState, so writes made by findAndClearItem are seen
    * through both names.
    */
   public static byte[][] itemCharges = ItemData.slotState;
   public Combatant owner;
   /**
    * Per-tick amount and remaining ticks of the regen queued for the owner by applyBonus kind 39.
    */
   private int ownerRegenPerTick;
   private int ownerRegenTicks;
   /**
    * The controlled body sprite attached by setSpriteControl; spriteX and spriteY mirror its
    * position for the methods that move it.
    */
   private Unit mainSprite;
   private int spriteX;
   private int spriteY;
   public Creature targetMob;
   private boolean underAttack;
   public int expPoints;
   /**
    * Time of the last once-per-second step in updateRegen.
    */
   private long lastRegenTime;
   /**
    * This bonus field and those after it are zeroed and rebuilt by recalcStats, so a value written
    * elsewhere lasts only until the next recalculation.
    */
   private int hpBonus;
   private int mpBonus;
   private int strengthBonus;
   private int defenseBonus;
   private int vitalityBonus;
   private int agilityBonus;
   private int weaponAttackBonus;
   private int hitRateBonus;
   private int evasionBonus;
   private int critRateBonus;
   private boolean heroVisible;
   public boolean showStatus;
   public Unit statusSprite;
   /**
    * Reset to 0 at the start of each applyBonus call; within applyBonus only kinds 26, 27, 28, 39,
    * 40 and 41 leave their own number here.
    */
   public int lastEffectType;
   /**
    * Chooses the placement branch of skill 13 in triggerSkill; skillPhase below is copied into the
    * effect only when skillType is 0.
    */
   public int skillType;
   private int skillPhase;
   private Unit weaponEffectSprite;
   private int tipCounter;
   private Unit tipSprite;
   /**
    * 0 draws the tip sprite one pixel below spriteY, and any other value draws it half of the
    * 37-pixel height above. playTipAnimation also uses mode 1 to borrow the image of the sprite at
    * mainSpriteIndex.
    */
   private int tipMode;
   private int critDamageBonus;
   /**
    * Regen for this session queued by applyBonus kind 28 and paid out one tick per second by
    * updateRegen.
    */
   private int regenPerTick;
   private int regenTicks;
   private int baseCritRate;
   private int baseCritDamage;
   /**
    * Total experience at the start of the current level and of the next one, set by
    * refreshMaxStats.
    */
   private int expFloor;
   private int expCeiling;
   /**
    * Quest under construction. showQuest replaces it; setQuestExp, setQuestGold, addItemEntry and
    * setCurrentQuestRequirements write into it before addQuest stores it.
    */
   private GridData currentQuest;
   public String dialogTitle;
   public int effectValue;
   /**
    * Start of the window that setTime opens; with timeoutMs at 5000 it lasts five seconds, during
    * which recordDefeated skips records and paintSession replays tip animation 12.
    */
   private long time;
   public boolean paused = false;
   public boolean dirty = false;
   /**
    * Levels gained by gainExp that applyLevelUp has not yet turned into points; clearLevelUps
    * drops them.
    */
   private int pendingLevelUps = 0;
   public boolean dead2 = false;
   /**
    * Defeated typeIds in order, with defeatedCapacity as the array length and defeatedCount as the
    * used part.
    */
   private int[] defeatedIds = new int[10];
   private int defeatedCapacity = 10;
   private int defeatedCount = 0;
   private long timeoutMs = 5000L;
   private int[] itemCounts = new int[5];
   private int idleCounter = 0;
   public byte weaponType = 0;
   public ItemData[] slots = new ItemData[slotLimit];
   /**
    * First free backpack slot found by the last compaction; loadSlotItem writes the new item here.
    */
   public int targetSlot = 0;
   public int tempValue = 0;
   /**
    * Maps selectedSlotIndex to the slot number stored in equipSlots row 3; index 0 gives 4 and
    * index 2 gives 5.
    */
   private int[] slotRowMap = new int[]{4, 3, 5, 10, 9, 7, 8, 6, 11};
   /**
    * Holds 12 entries until initSkills replaces it with GameCanvas.skillLevels.
    */
   public short[] skillLevels = new short[12];
   public SkillData[] skills = new SkillData[12];
   public short[] statBuffs = new short[12];
   public short[] statLimits = new short[12];
   public int gold = 2000;
   public int attributePoints = 1;
   public int bonusPoints = 1;
   public int skillChance = 0;
   public int goldBonus = 0;
   private int expBonus = 0;
   private boolean invulnerable = false;
   private int stunTurns = 0;
   private int poisonTurns = 0;
   private int burnTurns = 0;
   private int damageReduction = 0;
   /**
    * quests holds questCount live entries within questCapacity; completedQuests holds
    * completedCount ids within completedCapacity. Both grow by five when full.
    */
   public GridData[] quests = new GridData[5];
   public short[] completedQuests = new short[5];
   public int questCapacity = 5;
   public int questCount = 0;
   public int completedCapacity = 5;
   public int completedCount = 0;
   /**
    * Set by getQuestState and read by completeQuest and by the pending branch of addQuest.
    */
   private int currentQuestIndex = -1;
   /**
    * Set when updateQuest finds an existing quest; the next addQuest then only updates that
    * quest's capacity and clears the flag.
    */
   private boolean questPending = false;
   /**
    * Rows of (kind, value) filled by rebuildCombatEffects through addCombatEffect and read through
    * getSkillCount, getSkillId and getSkillParam.
    */
   private int[][] combatEffects = new int[17][2];
   private int combatEffectCount = 0;
   /**
    * Flags set by setEffectFlag and read by rebuildCombatEffects; they stay set until
    * clearEffectFlags.
    */
   private boolean[] effectFlags = new boolean[17];
   /**
    * Cleared by setEffectKind and restored together by clearEffectLocks.
    */
   boolean canUseItems = true;
   boolean canUseSkills = true;
   boolean canFlee = true;
   boolean canMove = true;
   /**
    * Shared result buffer of getDirectionOffset and of the skill 27 offsets. Each call overwrites
    * it, so callers read it before the next call.
    */
   private short[] directionBuffer = new short[2];
   /**
    * attackPhase indexes the attack frame rows; attackTicks counts ticks since startAttack;
    * forceIdle makes isAttackIdle true until the next startAttack.
    */
   private int attackPhase = 0;
   private int attackTicks = 0;
   private boolean attacking = false;
   private boolean forceIdle = false;
   private int maxCombo = 16;

   /**
    * When saleMode is 1 the value drops to 30 percent with integer division, so 205 becomes 61;
    * otherwise it is returned unchanged.
    */
   public static int scaleByDifficulty(int itemId) {
      if (GameCanvas.saleMode == 1) {
         return ItemData.getValueById(itemId) * 30 / 100;
      } else {
         return ItemData.getValueById(itemId);
      }
   }

   /**
    * code is matched against weaponIds, and the charge at the same row and column is zeroed. The
    * method returns the column, or -1 when nothing matches. addItem builds the code as type * 1000
    * + id, so type 2, id 7 gives 2007.
    */
   public static int findAndClearItem(int code) {
      // Rows are scanned in order and the first match wins, so an item code listed twice only
      // clears its first charge.
      for (int row = 0; row < ItemData.weaponIds.length; row++) {
         for (int column = 0; column < ItemData.weaponIds[row].length; column++) {
            if (code == ItemData.weaponIds[row][column]) {
               itemCharges[row][column] = 0;
               return column;
            }
         }
      }

      return -1;
   }

   /**
    * code % 1000 names the cell: code 2007 gives index 7, which is row 1, column 2 of tomeGrid,
    * and that cell grows by 1000. The row's entry in ItemData.counters stops at 4. Once it is 4,
    * the row's message is shown and recalcStats runs, and this repeats for each later item added
    * to a full row.
    */
   public static void collectSet(int code) {
      int index = code % 1000;
      ItemData.tomeGrid[index / 5][index % 5] += 1000;
      if (ItemData.counters[index / 5] < 4) {
         ItemData.counters[index / 5]++;
      }

      if (ItemData.counters[index / 5] >= 4) {
         // The bonus is applied to GameCanvas.player, not to a session passed in.
         GameSession session = GameCanvas.player;
         switch (index / 5) {
            case 0:
               GameCanvas.showMessage("\u4e66\u7c4d\u5df2\u96c6\u9f50!", 2);
               break;
            case 1:
               GameCanvas.showMessage("\u79d8\u5b9d\u5df2\u96c6\u9f50!", 2);
               break;
            case 2:
               GameCanvas.showMessage("\u540d\u9a6c\u5df2\u96c6\u9f50!", 2);
               break;
            case 3:
               GameCanvas.showMessage("\u7389\u77f3\u5df2\u96c6\u9f50!", 2);
               break;
            default:
               break;
         }

         session.recalcStats();
      }
   }

   public static String getSpeakerName() {
      // currentSpeaker must be a valid speakerTable row.
      return speakerTable[currentSpeaker][0];
   }

   public static int getSpeakerPortrait() {
      return speakerTable[currentSpeaker].length > 2 && speakerTable[currentSpeaker][2] != null ? Integer.parseInt(speakerTable[currentSpeaker][2])
         : -1;
   }

   public GameSession() {
   }

   /**
    * kind 0 marks the player. The facing comes from animState % 4; the animation numbers 0, 9, 18
    * and 27 that faceDirection uses give facings 0, 1, 2 and 3 under that rule.
    */
   public GameSession(Unit sprite) {
      this.setSpriteControl(sprite);
      this.kind = 0;
      this.facing = (byte)(sprite.animState % 4);
   }

   /**
    * Applies each attribute of an item id through applyBonus; recalcStats calls it for the id
    * stored in a gear item's selected value.
    */
   private void applyItemEffects(int itemId) {
      short count = ItemData.getAttrCountById(itemId);

      for (int i = 0; i < count; i++) {
         this.applyBonus(ItemData.getAttrId(itemId, i), ItemData.getAttrValue(itemId, i));
      }
   }

   /**
    * Runs while spriteCursor still indexes the pool sprite that castOrQueueSkill has just picked,
    * so Unit.units[spriteCursor] is the new effect. Skills 2, 11 and 25 keep one looping sprite
    * per activeSkills row: the old sprite, if any, is disabled before the new index is stored and
    * the timer restarted.
    */
   private void triggerSkill(int skill, int anim, TextChain chain) {
      switch (skill) {
         case 2:
            if (anim == 5) {
               if (activeSkills[3][1] > 0) {
                  Unit.units[activeSkills[3][1]].disabled = true;
               }

               activeSkills[3][1] = spriteCursor;
               Unit.units[spriteCursor].looping = true;
               Unit.units[spriteCursor].layer = 0;
               Unit.units[spriteCursor].spawnTick = GameCanvas.now;
               Unit.units[spriteCursor].timerTick = 35000L;
               startSkillTimer(3, 35000L);
               // Buff strength comes from the skill's level, skillLevels[skill - 1].
               this.energy = SkillData.scaleByLevel(skill, this.skillLevels[skill - 1]);
            }
            break;
         case 11:
            if (anim == 6) {
               if (activeSkills[6][1] > 0) {
                  Unit.units[activeSkills[6][1]].disabled = true;
               }

               activeSkills[6][1] = spriteCursor;
               Unit.units[spriteCursor].looping = true;
               Unit.units[spriteCursor].layer = 0;
               Unit.units[spriteCursor].spawnTick = GameCanvas.now;
               Unit.units[spriteCursor].timerTick = 35000L;
               startSkillTimer(6, 35000L);
            }
            break;
         case 13:
            // Anim 0 is the first stage of a skill 13 effect: it is placed, timed and wrapped in a
            // TextChain so that rebuildCombatEffects can start its next stage. Any other anim is
            // that next stage, linked into the chain passed in.
            if (anim == 0) {
               long duration = 2000L;
               Unit effect = Unit.units[spriteCursor];
               effect.layer = 0;
               effect.looping = false;
               int tileSize = GameCanvas.tileSize;
               // skillType 0 puts the effect one tile ahead of the facing for 8000 ms; with
               // tileSize 16 and facing 3, whose offset is (1, 0), it lands at spriteX + 16,
               // spriteY.
               if (this.skillType == 0) {
                  duration = 8000L;
                  short[] offset = this.getDirectionOffset(this.facing);
                  int offsetX = offset[0] * tileSize;
                  int offsetY = tileSize * offset[1];
                  effect.x = this.spriteX + offsetX;
                  effect.y = offsetY + this.spriteY;
                  effect.spawnTick = GameCanvas.now;
                  effect.timerTick = 8000L;
                  effect.frameValues = new int[4];
                  effect.frameValues[2] = 1;
                  effect.frameValues[3] = this.skillPhase;
               } else if (this.skillType == 3) {
                  // Types 3 to 8 share this placement of 20 pixels along x and 16 along y per
                  // offset unit, lifted by 4. Facing 3 gives spriteX + 20 and spriteY - 4 with
                  // frameValues 16 and 0. frameValues[3] holds the animation that
                  // rebuildCombatEffects casts as the next stage.
                  short[] offset = this.getDirectionOffset(this.facing);
                  effect.x = this.spriteX + offset[0] * 20;
                  effect.y = this.spriteY - 4 + (offset[1] << 4);
                  effect.spawnTick = GameCanvas.now;
                  effect.timerTick = 5000L;
                  effect.frameValues = new int[4];
                  effect.frameValues[0] = offset[0] << 4;
                  effect.frameValues[1] = offset[1] << 4;
                  effect.frameValues[2] = 0;
                  effect.frameValues[3] = 36;
                  duration = 5000L;
               } else if (this.skillType == 4) {
                  short[] offset = this.getDirectionOffset(this.facing);
                  effect.x = this.spriteX + offset[0] * 20;
                  effect.y = this.spriteY - 4 + (offset[1] << 4);
                  effect.spawnTick = GameCanvas.now;
                  effect.timerTick = 5000L;
                  effect.frameValues = new int[4];
                  effect.frameValues[0] = offset[0] << 4;
                  effect.frameValues[1] = offset[1] << 4;
                  effect.frameValues[2] = 0;
                  effect.frameValues[3] = 32;
                  duration = 5000L;
               } else if (this.skillType == 5) {
                  short[] offset = this.getDirectionOffset(this.facing);
                  effect.x = this.spriteX + offset[0] * 20;
                  effect.y = this.spriteY - 4 + (offset[1] << 4);
                  effect.spawnTick = GameCanvas.now;
                  effect.timerTick = 5000L;
                  effect.frameValues = new int[4];
                  effect.frameValues[0] = offset[0] << 4;
                  effect.frameValues[1] = offset[1] << 4;
                  effect.frameValues[2] = 0;
                  effect.frameValues[3] = 31;
                  duration = 5000L;
               } else if (this.skillType == 6) {
                  short[] offset = this.getDirectionOffset(this.facing);
                  effect.x = this.spriteX + offset[0] * 20;
                  effect.y = this.spriteY - 4 + (offset[1] << 4);
                  effect.spawnTick = GameCanvas.now;
                  effect.timerTick = 5000L;
                  effect.frameValues = new int[4];
                  effect.frameValues[0] = offset[0] << 4;
                  effect.frameValues[1] = offset[1] << 4;
                  effect.frameValues[2] = 0;
                  effect.frameValues[3] = 33;
                  duration = 5000L;
               } else if (this.skillType == 7) {
                  short[] offset = this.getDirectionOffset(this.facing);
                  effect.x = this.spriteX + offset[0] * 20;
                  effect.y = this.spriteY - 4 + (offset[1] << 4);
                  effect.spawnTick = GameCanvas.now;
                  effect.timerTick = 5000L;
                  effect.frameValues = new int[4];
                  effect.frameValues[0] = offset[0] << 4;
                  effect.frameValues[1] = offset[1] << 4;
                  effect.frameValues[2] = 0;
                  effect.frameValues[3] = 34;
                  duration = 5000L;
               } else if (this.skillType == 8) {
                  short[] offset = this.getDirectionOffset(this.facing);
                  effect.x = this.spriteX + offset[0] * 20;
                  effect.y = this.spriteY - 4 + (offset[1] << 4);
                  effect.spawnTick = GameCanvas.now;
                  effect.timerTick = 5000L;
                  effect.frameValues = new int[4];
                  effect.frameValues[0] = offset[0] << 4;
                  effect.frameValues[1] = offset[1] << 4;
                  effect.frameValues[2] = 0;
                  effect.frameValues[3] = 35;
                  duration = 5000L;
               }

               // The row 13 timer runs for the chosen duration, 8000 ms for type 0 and 5000 ms for
               // types 3 to 8, and is released by rebuildCombatEffects only after it expires and
               // all chains are gone.
               startSkillTimer(13, duration);
               if (activeEffects == null) {
                  activeEffects = new Vector();
               }

               activeEffects.addElement(new TextChain(this, effect));
            } else {
               // The next stage loops with timerTick -1 on a per-type layer, is appended to the
               // chain, and is added to the sprite queue.
               Unit effect = Unit.units[spriteCursor];
               if (this.skillType == 0) {
                  effect.layer = 0;
                  effect.looping = true;
                  effect.timerTick = -1L;
               } else if (this.skillType == 3) {
                  effect.layer = 0;
                  effect.looping = true;
                  effect.timerTick = -1L;
               } else if (this.skillType == 4) {
                  effect.layer = 3;
                  effect.looping = true;
                  effect.timerTick = -1L;
               } else if (this.skillType == 5) {
                  effect.layer = 3;
                  effect.looping = true;
                  effect.timerTick = -1L;
               } else if (this.skillType == 6) {
                  effect.layer = 0;
                  effect.looping = true;
                  effect.timerTick = -1L;
               } else if (this.skillType == 7) {
                  effect.layer = 0;
                  effect.looping = true;
                  effect.timerTick = -1L;
               } else if (this.skillType == 8) {
                  effect.layer = 1;
                  effect.looping = true;
                  effect.timerTick = -1L;
               }

               chain.setNext(effect);
               queueSprite(effect);
            }
            break;
         case 21:
            // Lasts (level + 5) seconds, with the level taken from skillLevels[20]; level 3 gives
            // 8000 ms.
            startSkillTimer(21, (this.skillLevels[skill - 1] + 5) * 1000);
            break;
         case 25:
            if (anim == 3) {
               if (activeSkills[25][1] > 0) {
                  Unit.units[activeSkills[25][1]].disabled = true;
               }

               activeSkills[25][1] = spriteCursor;
               Unit.units[spriteCursor].looping = true;
               Unit.units[spriteCursor].layer = 3;
               Unit.units[spriteCursor].spawnTick = GameCanvas.now;
               Unit.units[spriteCursor].timerTick = 30000L;
               startSkillTimer(25, 30000L);
            }
            break;
         default:
            break;
      }
   }

   /**
    * With direct false a free pool sprite carries the effect; with direct true the single template
    * sprite at baseSpriteIndex is reused, so a new direct cast replaces the previous one.
    */
   private void castOrQueueSkill(int skill, int anim, boolean direct, TextChain chain) {
      // searches the unit pool for a free sprite, growing the pool when it runs out
      while (!direct) {
         if (spriteCursor >= spriteCapacity - 1) {
            Unit[] grown = new Unit[spriteCapacity + 5];
            System.arraycopy(Unit.units, 0, grown, 0, spriteCapacity);
            // Unit.units ends up as the grown copy; Unit.unitList is replaced by a fresh array of
            // the same new length.
            Unit.units = new Unit[spriteCapacity + 5];
            Unit.units = grown;
            Unit.unitList = new Unit[spriteCapacity + 5];
            spriteCapacity += 5;
         }

         // Entries are created lazily as disabled copies of the template sprite, so a new entry
         // counts as free at once.
         if (Unit.units[spriteCursor] == null) {
            Unit.units[spriteCursor] = new Unit();
            Unit.units[spriteCursor].copyFrom(Unit.units[baseSpriteIndex]);
            Unit.units[spriteCursor].disabled = true;
         }

         if (!Unit.units[spriteCursor].disabled) {
            spriteCursor++;
            continue;
         }

         // Order matters: triggerSkill reads spriteCursor as the chosen sprite before the cursor
         // returns to spriteStartIndex for the next search.
         this.triggerSkill(skill, anim, chain);
         Unit.units[spriteCursor].disabled = false;
         Unit.units[spriteCursor].setAnimation(anim, true);
         spriteCursor = spriteStartIndex;
         return;
      }

      // Skill 10 is placed by lastFacing rather than facing, on layer 3. The timerTick of -2 is
      // set on every direct cast.
      if (skill == 10) {
         // Skill 10 appears one tile ahead of the player in the lastFacing direction.
         short[] offset = this.getDirectionOffset(this.lastFacing);
         int tileSize = GameCanvas.tileSize;
         Unit.units[baseSpriteIndex].x = this.spriteX + offset[0] * tileSize;
         Unit.units[baseSpriteIndex].y = offset[1] * tileSize + this.spriteY;
         Unit.units[baseSpriteIndex].disabled = false;
         Unit.units[baseSpriteIndex].setAnimation(anim, true);
         Unit.units[baseSpriteIndex].timerTick = -2L;
         Unit.units[baseSpriteIndex].layer = 3;
         queueSprite(Unit.units[baseSpriteIndex]);
      } else {
         if (skill == 21) {
            // Skill 21 starts its activeSkills timer on a direct cast as well.
            this.triggerSkill(skill, anim, null);
         }

         Unit.units[baseSpriteIndex].x = this.spriteX;
         Unit.units[baseSpriteIndex].y = this.spriteY;
         Unit.units[baseSpriteIndex].disabled = false;
         Unit.units[baseSpriteIndex].setAnimation(anim, true);
         Unit.units[baseSpriteIndex].timerTick = -2L;
         Unit.units[baseSpriteIndex].layer = 0;
         // Skill 27 shifts the sprite by a pixel pair per facing written into directionBuffer, for
         // example spriteX + 5 and spriteY - 35 for facing 0, and draws it on layer 1. A facing
         // outside 0 to 3 keeps whatever the buffer last held.
         if (skill == 27) {
            switch (this.lastFacing) {
               case 0:
                  this.directionBuffer[0] = 5;
                  this.directionBuffer[1] = -35;
                  break;
               case 1:
                  this.directionBuffer[0] = -6;
                  this.directionBuffer[1] = -33;
                  break;
               case 2:
                  this.directionBuffer[0] = -2;
                  this.directionBuffer[1] = -39;
                  break;
               case 3:
                  this.directionBuffer[0] = 2;
                  this.directionBuffer[1] = -39;
                  break;
               default:
                  break;
            }

            Unit.units[baseSpriteIndex].x = this.spriteX + this.directionBuffer[0];
            Unit.units[baseSpriteIndex].y = this.directionBuffer[1] + this.spriteY;
            Unit.units[baseSpriteIndex].layer = 1;
         }
      }
   }

   public static void useItemOn(int value, ItemData item) {
      item.setSelected(value);
   }

   /**
    * Only type 0 items stack. The first backpack stack of the same index below limit whose total
    * stays under 100 takes the count, so 95 plus 4 merges while 95 plus 5 needs a new stack.
    */
   private boolean tryStackItem(int type, int id, int count, int limit) {
      if (type == 0) {
         for (int i = 3; i < limit; i++) {
            ItemData item = this.slots[i];
            if (item != null && item.getCategory() == 0 && id == item.getIndex() && item.getPower() + count < 100) {
               item.addPower(count);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Uses the first category 0 stack with that id. The absolute slot is turned back into a
    * backpack position by subtracting 3, which is what useItemFromSlot expects.
    */
   private boolean useItemOnActor(int type, int id, Combatant target) {
      for (int i = 3; i < slotLimit; i++) {
         ItemData item = this.slots[i];
         if (item != null && item.getCategory() == 0 && id == item.getIndex()) {
            return this.useItemFromSlot(i - 3, target);
         }
      }

      return false;
   }

   public static boolean isItemActive(ItemData item) {
      return ItemData.isCombatKind(item.getCategory());
   }

   /**
    * Requirements are met when every progressCounts value has reached its requiredCounts value.
    * A quest with no requirement list counts as done.
    */
   private static boolean isQuestComplete(GridData quest) {
      if (quest.requiredCounts != null) {
         for (int i = 0; i < quest.requiredCounts.length; i++) {
            if (quest.progressCounts[i] < quest.requiredCounts[i]) {
               return false;
            }
         }

         return true;
      } else {
         return true;
      }
   }

   public static Vector getEffectQueue() {
      if (spriteQueue == null) {
         spriteQueue = new Vector();
      }

      return spriteQueue;
   }

   @Override
   public final void resetMoveSpeed(int value) {
      // Sets the sprite speed to 8 without changing moveSpeed; onEffectEnd later puts baseSpeed
      // back on the sprite.
      this.mainSprite.speed = 8;
   }

   /**
    * Percent of getAttack. During recalcStats baseAttack still holds the value from the previous
    * recalculation, so attack 200 with 50 adds 100.
    */
   private void addAttackBonus(int percent) {
      this.weaponAttackBonus += this.getAttack() * percent / 100;
   }

   private void addExpBonus(int value) {
      this.expBonus += value;
   }

   /**
    * Grows the array by five when full, so a sixth completed quest enlarges five entries to ten.
    */
   private void addCompletedQuest(int questId) {
      if (this.completedCount >= this.completedCapacity) {
         short[] grown = new short[this.completedCount + 5];
         System.arraycopy(this.completedQuests, 0, grown, 0, this.completedCount);
         this.completedQuests = new short[this.completedCount + 5];
         this.completedQuests = grown;
         this.completedCapacity = this.completedCount + 5;
      }

      this.completedQuests[this.completedCount] = (short)questId;
      this.completedCount++;
   }

   /**
    * Shifts later ids one place left and marks the freed last entry -1; removing index 1 of [4, 7,
    * 9] leaves [4, 9, -1] with count 2.
    */
   public final void removeDefeatedAt(int index) {
      if (index < this.defeatedCount - 1) {
         this.defeatedIds[index] = -1;
         System.arraycopy(this.defeatedIds, index + 1, this.defeatedIds, index, this.defeatedCount - index - 1);
         this.defeatedIds[this.defeatedCount - 1] = -1;
         this.defeatedCount--;
      } else {
         this.defeatedIds[index] = -1;
         this.defeatedCount--;
      }
   }

   private int getEffectiveAgility() {
      return this.agility + this.agilityBonus;
   }

   public final int getDefeatedCount() {
      return this.defeatedCount;
   }

   public final int getDefeatedIdAt(int index) {
      return this.defeatedIds[index];
   }

   public final int getItemCountAt(int index) {
      return this.itemCounts[index];
   }

   /**
    * Body animations 0, 9, 18 and 27 on Unit.units[0] match facings 0 to 3; setDirection also
    * resets weaponType.
    */
   public final void faceDirection(int direction) {
      switch (direction) {
         case 0:
            this.setDirection(0);
            this.setBodyAnim(Unit.units[0], 0, true);
            break;
         case 1:
            this.setDirection(1);
            this.setBodyAnim(Unit.units[0], 9, true);
            break;
         case 2:
            this.setDirection(2);
            this.setBodyAnim(Unit.units[0], 18, true);
            break;
         case 3:
            this.setDirection(3);
            this.setBodyAnim(Unit.units[0], 27, true);
            break;
         default:
            break;
      }
   }

   /**
    * The argument is a facing. weaponType is always reset to 0, and both facing and
    * lastFacing take the facing.
    */
   public final void setDirection(int direction) {
      this.weaponType = 0;
      this.facing = (byte)direction;
      this.lastFacing = this.facing;
   }

   public final int getNullBonus() {
      return 0;
   }

   /**
    * Facings outside 0 to 3 fall back to lastFacing.
    */
   public final byte getWeaponFacing() {
      switch (this.facing) {
         case 0:
         case 1:
         case 2:
         case 3:
            return this.facing;
         default:
            return this.lastFacing;
      }
   }

   /**
    * Stops the sprite held in activeSkills row 3, the row used by skill 2, and marks the row
    * unused, so triggerSkill finds no old sprite to disable on the next cast.
    */
   public static void clearSkillSlot(int slot) {
      if (activeSkills[3][1] >= 0) {
         Unit.units[activeSkills[3][1]].looping = false;
         Unit.units[activeSkills[3][1]].timerTick = -1L;
         Unit.units[activeSkills[3][1]].disabled = true;
         activeSkillTimes[3][0] = GameCanvas.now;
         activeSkillTimes[3][1] = 0L;
         activeSkills[3][1] = -1;
         activeSkills[3][0] = 0;
      }
   }

   @Override
   public final Unit getBounds() {
      return this.mainSprite;
   }

   @Override
   public final void shiftX(int deltaX) {
      this.spriteX += deltaX;
      this.mainSprite.x = this.spriteX;
   }

   @Override
   public final int getFacing() {
      return this.lastFacing;
   }

   @Override
   public final void shiftY(int deltaY) {
      this.spriteY += deltaY;
      this.mainSprite.y = this.spriteY;
   }

   @Override
   public final int getY() {
      // Reads skillAnimTable row 4 by weapon facing; facing 2 gives 26.
      return skillAnimTable[4][this.getWeaponFacing()];
   }

   @Override
   public final int getAnchorX() {
      // Uses the y part of the facing offset: facing 1, offset (0, 1), gives spriteX - 20, and
      // facing 0 gives spriteX + 20.
      short[] offset = this.getDirectionOffset(this.facing);
      return this.spriteX - offset[1] * 20;
   }

   public final int getSkillLevel(int index) {
      return this.skillLevels[index];
   }

   @Override
   public final int getAnchorY() {
      // Uses the x part of the facing offset: facing 3 gives spriteY - 10 and facing 2 gives
      // spriteY + 10.
      short[] offset = this.getDirectionOffset(this.facing);
      return this.spriteY - offset[0] * 10;
   }

   @Override
   public final Unit getSprite() {
      return this.mainSprite;
   }

   public final void setMainSprite(Unit sprite) {
      this.setSpriteControl(sprite);
      this.facing = (byte)(sprite.animState % 4);
   }

   @Override
   public final int getMoveMode() {
      return 0;
   }

   @Override
   public final void setBodyAnim(Unit sprite, int anim, boolean restart) {
      // Switching to another sprite hides the old one, attaches the new one and moves it to the
      // session position before the animation starts.
      if (this.mainSprite != sprite) {
         this.mainSprite.disabled = true;
         sprite.disabled = false;
         this.setSpriteControl(sprite);
         this.mainSprite.x = this.spriteX;
         this.mainSprite.y = this.spriteY;
      }

      this.mainSprite.setAnimation(anim, restart);
   }

   @Override
   public final void onEffectEnd() {
      if (this.mainSprite != null) {
         // Speed returns to baseSpeed, and the status display is synced to it.
         this.mainSprite.speed = this.moveSpeed = this.baseSpeed;
         GameCanvas.setScrollSpeed(this.moveSpeed);
      }
   }

   /**
    * Compacts the backpack first, so targetSlot is slotLimit - free, then trades the item at slot
    * with whatever sits at targetSlot. Returns false with nothing moved when no backpack slot is
    * free.
    */
   public final boolean moveToFreeSlot(int slot) {
      int free = this.compactSlots();
      boolean moved;
      if (free > 0) {
         this.targetSlot = slotLimit - free;
         ItemData previous = this.slots[this.targetSlot];
         this.slots[this.targetSlot] = this.slots[slot];
         this.slots[slot] = previous;
         moved = true;
      } else {
         moved = false;
      }

      return moved;
   }

   public final ItemData getSlot(int index) {
      return this.slots[index];
   }

   public final ItemData getSlotByIndex(int index) {
      return this.slots[index];
   }

   public final void clearDefeatedCount() {
      this.defeatedCount = 0;
   }

   /**
    * Backpack positions count from 0 here and are stored from index 3, so position 0 is slots[3].
    */
   public final ItemData getAllySlot(int index) {
      return this.slots[index + 3];
   }

   /**
    * clearItemEquip reads the item's state, so the position must hold an item.
    */
   public final void removeAllySlot(int index) {
      clearItemEquip(this.slots[index + 3]);
      this.slots[index + 3] = null;
   }

   public final void removeSlot(int index) {
      clearItemEquip(this.slots[index]);
      this.slots[index] = null;
   }

   /**
    * Adds a quarter before gainExp applies its own bonus; 40 becomes 50.
    */
   public final void gainExpScaled(int amount) {
      this.gainExp(amount * 5 / 4);
   }

   /**
    * Only rows of kind 2 point at a backpack item. That item's state returns to -1, and the
    * equipSlots row itself is left as it is.
    */
   public final void clearEquipLink(int index) {
      if (equipSlots[index][0] == 2) {
         int slot = equipSlots[index][1];
         if (slot > -1) {
            this.getAllySlot(slot).state = -1;
         }
      }
   }

   /**
    * With 47 of 51 free, targetSlot becomes 4. Stacking is tried over slots up to targetSlot; only
    * when it fails is a new item created there with count as its power. When no slot is free it
    * returns false without trying to stack.
    */
   public final boolean addItemToSlot(int type, int id, int count) {
      int free = this.compactSlots();
      if (free > 0) {
         this.targetSlot = slotLimit - free;
         if (!this.tryStackItem(type, id, count, this.targetSlot + 1)) {
            this.loadSlotItem(type, id);
            this.slots[this.targetSlot].setPower(count);
         }

         return true;
      } else {
         return false;
      }
   }

   public final void castSkill(int skill, int anim, boolean direct) {
      this.castOrQueueSkill(skill, anim, direct, null);
   }

   /**
    * Starts a fresh currentQuest marked done; setCurrentQuestRequirements clears done again when
    * the quest has targets.
    */
   public final void showQuest(int questId, String title, String subtitle, boolean setDialog) {
      this.currentQuest = new GridData();
      this.currentQuest.done = true;
      this.currentQuest.questId = questId;
      this.currentQuest.title = title;
      this.currentQuest.subtitle = subtitle;
      if (setDialog) {
         this.dialogTitle = subtitle;
      }
   }

   /**
    * tierLevel 8 or more gives 4, 5 to 7 gives 3, and lower values give 2.
    */
   private static int getAttackPhaseCount() {
      return tierLevel > 7 ? 4 : (tierLevel > 4 ? 3 : 2);
   }

   /**
    * The arrays are stored as given, so later progress writes land in the caller's progressCounts
    * array. Only the first quest with the id is changed.
    */
   public final void setQuestRequirements(int questId, int[] targetIds, int[] notifyFlags, int[] requiredCounts, int[] progressCounts) {
      for (int i = 0; i < this.questCount; i++) {
         if (this.quests[i].questId == questId) {
            this.quests[i].done = false;
            this.quests[i].requirementCount = targetIds.length;
            this.quests[i].targetIds = targetIds;
            this.quests[i].notifyFlags = notifyFlags;
            this.quests[i].requiredCounts = requiredCounts;
            this.quests[i].progressCounts = progressCounts;
            break;
         }
      }
   }

   public static int getSelectedSlotIndex() {
      return selectedSlotIndex;
   }

   public final void setSlot(ItemData item, int index) {
      this.slots[index + 3] = item;
   }

   /**
    * state -1 means unlinked; otherwise state is the equipSlots row, which goes back to (0, -1).
    * The item's own state is not changed here.
    */
   public static void clearItemEquip(ItemData item) {
      if (item.state != -1) {
         equipSlots[item.state][0] = 0;
         equipSlots[item.state][1] = -1;
      }
   }

   /**
    * Returns 0 while invulnerable is set by applyBonus kind 15, otherwise the skill's unlockCount.
    */
   public final int getUnlockLevel(int index) {
      return this.invulnerable ? 0 : this.skills[index].unlockCount;
   }

   /**
    * cooldownLimit is in milliseconds and the division truncates, so 4500 gives 4.
    */
   public final int getSkillCooldownSeconds(int index) {
      return (int)(this.skills[index].cooldownLimit / 1000L);
   }

   private static void queueSprite(Unit sprite) {
      if (spriteQueue == null) {
         spriteQueue = new Vector();
      }

      spriteQueue.addElement(sprite);
   }

   /**
    * Only rows with text open the dialog. The merchant flag is set when the speaker name equals
    * that literal.
    */
   public final void showSpeakerLine() {
      GameCanvas.dialogState = -101;
      if (speakerTable[currentSpeaker].length > 1) {
         String text = speakerTable[currentSpeaker][1];
         DialogBox.showPicture(getSpeakerName(), text, getSpeakerPortrait());
         GameCanvas.cutsceneActive = true;
         GameCanvas.viewRefreshPending = true;
         // The test compares the row's name string, so each row carrying that exact name sets
         // merchantOpen.
         if (getSpeakerName().equals("\u5546\u4eba")) {
            GameCanvas.merchantOpen = true;
         }
      }
   }

   /**
    * Same 30 percent rule as scaleByDifficulty, looked up by type and id.
    */
   public static int getScaledStat(int type, int id) {
      return GameCanvas.saleMode == 1 ? ItemData.getValue(type, id) * 30 / 100 : ItemData.getValue(type, id);
   }

   /**
    * The listed skills take (level + 1) * 12, so level 2 gives 36; any other skill gets 1000.
    */
   public static int getSkillCooldown(int skill, int level) {
      int cooldown;
      switch (skill) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 9:
         case 10:
         case 11:
            cooldown = (level + 1) * 12;
            break;
         case 6:
         case 7:
         case 8:
            cooldown = (level + 1) * 12;
            break;
         default:
            cooldown = 1000;
      }

      return cooldown;
   }

   /**
    * Most kinds add value to a bonus field that recalcStats zeroes. Kinds 14, 24, 25 to 28 and 39
    * act at once on HP, MP or queued regen. Kind 31 returns false when autoRefill is off, kind 40
    * returns DeputyGeneral.revive(), and every other kind returns true, including unlisted ones
    * that change nothing.
    */
   private boolean applyBonus(int kind, int value) {
      this.lastEffectType = 0;
      switch (kind) {
         case 1:
            this.weaponAttackBonus += value;
            return true;
         case 2:
            this.defenseBonus += value;
            return true;
         case 3:
            this.vitalityBonus += value;
            return true;
         case 4:
            this.strengthBonus += value;
            return true;
         case 5:
            this.agilityBonus += value;
            return true;
         case 6:
            this.hpBonus += value;
            return true;
         case 7:
            this.mpBonus += value;
            return true;
         case 8:
            this.critRateBonus += value;
            return true;
         case 9:
            this.critDamageBonus += value;
            return true;
         case 10:
            this.healAmount += value;
            return true;
         case 11:
            this.evasionBonus += value;
            return true;
         case 12:
            this.hitRateBonus += value;
            return true;
         case 13:
            this.goldBonus += value;
            return true;
         case 14:
         case 24:
            this.takeDamage(-value);
            // The number appears at offset -18, half of the 37 that getHeight returns.
            this.addDamageNumber(-2, -(37 >> 1));
            return true;
         case 15:
            this.invulnerable = true;
            return true;
         case 16:
            this.addExpBonus(value);
            return true;
         case 18:
            this.addAttackBonus(value);
            return true;
         case 19:
            // Percent of getDefense, which already includes the defenseBonus added so far; agility
            // 1 and base defense 20 with value 50 add 10.
            this.defenseBonus += this.getDefense() * value / 100;
            return true;
         case 20:
            this.poisonTurns += value;
            return true;
         case 21:
            this.stunTurns += value;
            return true;
         case 22:
            this.damageReduction += value;
            return true;
         case 23:
            this.burnTurns += value;
            return true;
         case 25:
            this.healMp(value);
            return true;
         case 26:
            this.lastEffectType = 26;
            // value is a percent of max HP, so 20 with 1050 heals 210.
            this.takeDamage(-value * this.getMaxHp() / 100);
            this.addDamageNumber(-2, -(37 >> 1));
            return true;
         case 27:
            this.lastEffectType = 27;
            // value is a percent of getMaxMp, so 50 of 100 restores 50.
            this.healMp(this.getMaxMp() * value / 100);
            return true;
         case 28:
            this.lastEffectType = 28;
            // The heal still owed, regenPerTick * regenTicks, is folded into the new amount, and
            // the total is spread over five regen ticks. With max HP 1050 and value 20, each tick
            // pays 210 / 5 = 42. Recasting with two ticks left gives (84 + 210) / 5 = 58.
            this.regenPerTick = (this.regenPerTick * this.regenTicks + this.getMaxHp() * value / 100) / 5;
            this.regenTicks = 5;
            return true;
         case 30:
            this.skillChance += value;
            return true;
         case 31:
            // With autoRefill on, the dialog page for GameCanvas.menuId opens. Otherwise a message
            // is shown, and the false result stops useItemFromSlot before a charge is spent.
            if (autoRefill) {
               GameCanvas.showDialogPage(GameCanvas.menuId, -1, -1, -1, false, false);
               return true;
            }

            GameCanvas.showMessage("\u63d0\u793a:\u65e0\u9700\u4f7f\u7528\uff01", 2);
            return false;
         case 39:
            this.lastEffectType = 39;
            if (this.owner != null) {
               // This uses the same folding as the regen above, over eight ticks and scaled by
               // the owner's max HP. With no owner nothing accumulates, but lastEffectType is
               // still set.
               this.ownerRegenPerTick = (this.ownerRegenPerTick * this.ownerRegenTicks + this.owner.getMaxHp() * value / 100) / 8;
               this.ownerRegenTicks = 8;
            }

            return true;
         case 40:
            this.lastEffectType = 40;
            return DeputyGeneral.revive();
         case 41:
            this.lastEffectType = 41;
            this.effectValue = value;
            return true;
         default:
            return true;
      }
   }

   /**
    * slot is a backpack position, slots[slot + 3]. A target whose bounds typeId is 0 gets every
    * attribute through applyBonus on this session; any other target only takes the heal kinds 14,
    * 24 and 26. One charge is spent per use and the position is emptied at zero.
    */
   public final boolean useItemFromSlot(int slot, Combatant target) {
      ItemData item = this.getAllySlot(slot);
      if (item != null && item.getPower() > 0) {
         for (int i = 0; i < item.getAttrCount(); i++) {
            if (target.getBounds().typeId == 0) {
               if (!this.applyBonus(item.getAttrIdAt(i), item.getAttrValueAt(i))) {
                  return false;
               }
            } else {
               switch (item.getAttrIdAt(i)) {
                  case 14:
                  case 24:
                     target.takeDamage(-item.getAttrValueAt(i));
                     target.addDamageNumber(-2, -(target.getHeight() >> 1));
                     break;
                  case 26:
                     this.lastEffectType = 26;
                     // Kind 26 on another target scales by this session's max HP: value 30 with
                     // 1050 heals 315.
                     target.takeDamage(-item.getAttrValueAt(i) * this.getMaxHp() / 100);
                     target.addDamageNumber(-2, -(target.getHeight() >> 1));
                     break;
                  default:
                     break;
               }
            }
         }

         item.setPower(item.getPower() - 1);
         if (item.getPower() < 1) {
            this.removeAllySlot(slot);
         }

         return true;
      } else {
         return false;
      }
   }

   public static String getQuestId(int index) {
      // Index 0 gives Q01 and index 9 gives Q10; the zero pad covers one-digit numbers only.
      return index < 9 ? new StringBuffer().append("Q0").append(index + 1).toString() : new StringBuffer().append("Q").append(index + 1).toString();
   }

   public static String getEquipId(int index) {
      // Same numbering as getQuestId: index 0 gives E01 and index 9 gives E10.
      return index < 9 ? new StringBuffer().append("E0").append(index + 1).toString() : new StringBuffer().append("E").append(index + 1).toString();
   }

   public static int getItemIdOffset(int index) {
      return index + 1000;
   }

   @Override
   public final int getMaxHp() {
      return this.hpMax + this.hpBonus;
   }

   public final int getMaxMp() {
      return this.baseMaxMp + this.mpBonus;
   }

   @Override
   public final int getAttack() {
      return this.baseAttack + this.weaponAttackBonus;
   }

   @Override
   public final int getDefense() {
      // Each agility point above 1 adds 15, so effective agility 5 with base 20 gives 80 before
      // defenseBonus.
      return (this.getEffectiveAgility() - 1) * 15 + this.baseDefense + this.defenseBonus;
   }

   @Override
   public final int getHeight() {
      return 37;
   }

   @Override
   public final int getHitRate() {
      return this.hitRateBonus + 80;
   }

   @Override
   public final int getEvasion() {
      return this.evasionBonus + 10;
   }

   /**
    * getHitRate values above 100 spill into this rate; hitRateBonus 30 gives 110, which adds 10.
    */
   @Override
   public final int getCritMultiplier() {
      return this.baseCritDamage + this.critDamageBonus + (this.hitRateBonus + 80 > 100 ? this.hitRateBonus + 80 - 100 : 0);
   }

   @Override
   public final int getCritRate() {
      // Agility adds one point per four, so base 2 with agility 9 gives 4.
      return this.baseCritRate + this.getEffectiveAgility() / 4 + this.critRateBonus;
   }

   @Override
   public final void clearEffectLocks() {
      this.canUseItems = true;
      this.canUseSkills = true;
      this.canFlee = true;
      this.canMove = true;
   }

   /**
    * Zeroes the bonus fields and rebuilds them. Slots 0 to 2 each add computeBonus plus the stored
    * value per attribute, then the selected item's effects; full sets add their bonuses next; base
    * HP, MP, attack and defense are derived last, and HP and MP are cut to the new maxima. Since
    * the bases come last, percentage bonuses read the bases of the previous call.
    */
   public final void recalcStats() {
      this.hpBonus = 0;
      this.mpBonus = 0;
      this.strengthBonus = 0;
      this.defenseBonus = 0;
      this.vitalityBonus = 0;
      this.agilityBonus = 0;
      this.weaponAttackBonus = 0;
      this.hitRateBonus = 0;
      this.evasionBonus = 0;
      this.critRateBonus = 0;
      this.critDamageBonus = 0;
      this.skillChance = 0;
      this.goldBonus = 0;
      this.expBonus = 0;
      this.healAmount = 0;
      this.invulnerable = false;
      this.stunTurns = 0;
      this.poisonTurns = 0;
      this.burnTurns = 0;
      this.damageReduction = 0;
      ItemData weapon = this.slots[0];
      if (weapon != null) {
         // tierLevel comes from the weapon's hits; with slot 0 empty it keeps its previous value
         // and only weaponEquipped turns false.
         tierLevel = (byte)weapon.getHits();
         if (tierLevel > 7) {
            advancedTier = true;
         } else {
            advancedTier = false;
         }

         GameCanvas.setWeaponLevel(weapon.getLevel());

         for (int i = 0; i < weapon.getAttrCount(); i++) {
            int bonus = ItemData.computeBonus(weapon.getAttrIdAt(i), weapon.getCategory(), weapon.getSlot(), weapon.getHits());
            this.applyBonus(weapon.getAttrIdAt(i), bonus + weapon.getAttrValueAt(i));
         }

         if (weapon.getSelected() > -1) {
            this.applyItemEffects(weapon.getSelected());
         }

         weaponEquipped = true;
      } else {
         weaponEquipped = false;
      }

      ItemData armor = this.slots[1];
      if (armor != null) {
         for (int i = 0; i < armor.getAttrCount(); i++) {
            int bonus = ItemData.computeBonus(armor.getAttrIdAt(i), armor.getCategory(), armor.getSlot(), armor.getHits());
            this.applyBonus(armor.getAttrIdAt(i), bonus + armor.getAttrValueAt(i));
         }

         if (armor.getSelected() > -1) {
            this.applyItemEffects(armor.getSelected());
         }
      }

      ItemData accessory = this.slots[2];
      if (accessory != null) {
         for (int i = 0; i < accessory.getAttrCount(); i++) {
            int bonus = ItemData.computeBonus(accessory.getAttrIdAt(i), accessory.getCategory(), accessory.getSlot(), accessory.getHits());
            this.applyBonus(accessory.getAttrIdAt(i), bonus + accessory.getAttrValueAt(i));
         }

         if (accessory.getSelected() > -1) {
            this.applyItemEffects(accessory.getSelected());
         }
      }

      // completed collection sets grant extra bonuses
      for (int set = 0; set < ItemData.tomeGrid.length; set++) {
         // A set counts once its fifth column holds at least 4000.
         if (ItemData.tomeGrid[set][4] >= 4000) {
            switch (set) {
               case 0:
                  this.addExpBonus(50);
                  break;
               case 1:
                  this.addAttackBonus(50);
                  break;
               case 2:
                  // This raises hitRateBonus by half of the current getHitRate() value, so 30
                  // becomes 30 + 110 * 50 / 100 = 85.
                  this.hitRateBonus += (this.hitRateBonus + 80) * 50 / 100;
                  break;
               case 3:
                  DeputyGeneral.bonusPercent += 50;
                  break;
               default:
                  break;
            }
         }
      }

      // Vitality 10 plus 5 from gear gives 15 * 100 + 50 = 1550 HP; strength 5 gives 50 attack.
      this.hpMax = (this.vitality + this.vitalityBonus) * 100 + 50;
      this.baseMaxMp = 100;
      this.baseAttack = (short)((this.strength + this.strengthBonus) * 10);
      this.baseDefense = 20;
      // Clamping after the maxima change keeps hp and mp within range when gear is removed.
      if (this.hp > this.getMaxHp()) {
         this.hp = this.getMaxHp();
      }

      if (this.mp > this.getMaxMp()) {
         this.mp = this.getMaxMp();
      }
   }

   public final void initSkills() {
      // skillLevels now refers to the same array as GameCanvas.skillLevels, so writes through
      // either name, such as in resetForNewLevel, affect both.
      this.skillLevels = GameCanvas.skillLevels;

      // Each of the 12 SkillData objects takes its unlock level, order value and cooldown from the
      // same index of the SkillData tables.
      for (int i = 0; i < 12; i++) {
         SkillData skill = new SkillData();
         skill.unlockLevel = SkillData.unlockLevels[i];
         skill.unlockCount = SkillData.skillOrder[i];
         skill.cooldownLimit = SkillData.cooldowns[i];
         this.skills[i] = skill;
      }
   }

   public final void updateAll(long now) {
      // Every skill is ticked with the same time before ItemData's idle update.
      for (int i = 0; i < 12; i++) {
         this.skills[i].tick(now);
      }

      ItemData.updateIdle(now);
   }

   /**
    * Derives base attributes from the level held in speed: level 3 gives vitality 12, agility 3
    * and strength 9. It then recalculates, refills HP and MP, and resets the experience bounds.
    */
   public final void resetLevelStats() {
      this.vitality = this.speed - 1 + 10;
      this.agility = this.speed - 1 + 1;
      this.strength = (this.speed - 1 << 1) + 5;
      this.recalcStats();
      this.restoreHpMp();
      this.refreshMaxStats();
   }

   private void refreshMaxStats() {
      // Level 2 gives a floor of 35 and a ceiling of 80 from getExpForLevel.
      this.expFloor = this.getExpForLevel(this.speed);
      this.expCeiling = this.getExpForLevel(this.speed + 1);
   }

   public final void restoreHpMp() {
      this.hp = this.getMaxHp();
      this.mp = this.getMaxMp();
   }

   public final boolean isQuestActive(int index) {
      // A negative index, such as the -1 from findQuestIndex, reads as inactive.
      return index < 0 ? false : this.quests[index].done;
   }

   /**
    * Works on the quest chosen by the last getQuestState call. Rewards need as many free backpack
    * slots as reward items; otherwise only a message is shown and nothing changes. Experience and
    * gold pass through gainExp and gainGold, so their bonuses and multipliers apply.
    */
   public final void completeQuest() {
      if (this.currentQuestIndex >= 0) {
         if (this.compactSlots() >= this.quests[this.currentQuestIndex].rewardItemCount) {
            GridData quest = this.quests[this.currentQuestIndex];
            StringBuffer buffer = new StringBuffer();
            this.gainExp(quest.rewardExp);
            this.gainGold(quest.rewardGold);
            if (quest.rewardExp > 0) {
               buffer.append("\u7ecf\u9a8c +");
               buffer.append(quest.rewardExp);
               buffer.append("|");
            }

            if (quest.rewardGold > 0) {
               buffer.append("\u91d1\u94b1 +");
               buffer.append(quest.rewardGold);
               buffer.append("|");
            }

            for (int i = 0; i < quest.rewardItemCount; i++) {
               this.addItemToSlot(quest.rewardItems[i][0], quest.rewardItems[i][1], quest.rewardItems[i][2]);
               buffer.append(ItemData.getNameAt(quest.rewardItems[i][0], quest.rewardItems[i][1]));
               buffer.append(" x");
               buffer.append(quest.rewardItems[i][2]);
               buffer.append("|");
            }

            // The quest is recorded as completed and then removed by shifting later quests down;
            // with three quests, finishing index 0 moves indices 1 and 2 to 0 and 1.
            this.addCompletedQuest(this.quests[this.currentQuestIndex].questId);
            int index = this.currentQuestIndex;
            if (index < this.questCount - 1) {
               this.quests[index] = null;
               System.arraycopy(this.quests, index + 1, this.quests, index, this.questCount - index - 1);
               this.quests[this.questCount - 1] = null;
               this.questCount--;
            } else {
               this.quests[index] = null;
               this.questCount--;
            }
         } else {
            GameCanvas.showMessage("\u63d0\u793a:\u80cc\u5305\u5df2\u6ee1\uff01", 1);
         }
      }
   }

   @Override
   public final int getSkillCount() {
      return this.combatEffectCount;
   }

   /**
    * Flag 113 is set only when attackPhase is 2, 109 while poisonTurns is positive, 105 while
    * stunTurns is positive, and 106 on every call; setEffectFlag maps them to effectFlags 4, 14,
    * 13 and 12.
    */
   public final void applyStatusEffectFlags() {
      if (this.attackPhase != 1 && this.attackPhase == 2) {
         this.setEffectFlag(113);
      }

      if (this.poisonTurns > 0) {
         this.setEffectFlag(109);
      }

      if (this.stunTurns > 0) {
         this.setEffectFlag(105);
      }

      this.setEffectFlag(106);
   }

   public final void rebuildCombatEffects() {
      // The effect list is rebuilt from scratch on every call, starting at index 0.
      this.combatEffectCount = 0;
      // The order of the checks below is the order getSkillId and getSkillParam see. Flags are not
      // cleared here, so an effect keeps reappearing until clearEffectFlags runs.
      if (this.healAmount > 0) {
         this.addCombatEffect(110, 1);
      }

      if (this.effectFlags[4]) {
         this.addCombatEffect(113, 1);
      }

      if (this.effectFlags[5]) {
         this.addCombatEffect(114, 1);
      }

      if (this.effectFlags[6]) {
         this.addCombatEffect(26, this.effectValue);
      }

      if (this.effectFlags[12]) {
         this.addCombatEffect(106, 1);
      }

      if (this.effectFlags[13]) {
         this.addCombatEffect(105, this.stunTurns);
      }

      if (this.effectFlags[14]) {
         this.addCombatEffect(109, this.poisonTurns);
      }

      if (this.damageReduction > 0) {
         this.addCombatEffect(112, this.damageReduction);
      }

      if (this.effectFlags[7]) {
         this.addCombatEffect(14, this.skillLevels[13]);
      }

      if (this.effectFlags[8]) {
         this.addCombatEffect(15, this.skillLevels[14]);
      }

      if (this.effectFlags[9]) {
         this.addCombatEffect(16, this.skillLevels[15]);
      }

      if (this.effectFlags[10]) {
         this.addCombatEffect(17, this.skillLevels[16]);
      }

      if (this.effectFlags[11]) {
         this.addCombatEffect(18, this.skillLevels[17]);
      }

      if (this.effectFlags[0]) {
         this.addCombatEffect(2, this.skillLevels[1]);
      }

      if (this.effectFlags[1]) {
         this.addCombatEffect(1, this.skillLevels[0]);
      }

      if (this.effectFlags[2]) {
         this.addCombatEffect(4, this.skillLevels[3]);
      }

      if (this.effectFlags[3]) {
         this.addCombatEffect(5, this.skillLevels[4]);
      }

      // Timed rows are aged here as well: a row past its duration gets id 0, sprite -1 and a start
      // of now.
      for (int i = 0; i < activeSkills.length; i++) {
         int skill = activeSkills[i][0];
         switch (skill) {
            case 3:
            case 6:
            case 25:
               // Looping skill sprites are moved onto the player on every refresh, and the skill's
               // level is recorded as an effect.
               Unit.units[activeSkills[i][1]].x = this.mainSprite.x;
               Unit.units[activeSkills[i][1]].y = this.mainSprite.y;
               this.addCombatEffect(skill, this.skillLevels[skill - 1]);
               if (activeSkillTimes[i][1] < GameCanvas.now - activeSkillTimes[i][0]) {
                  activeSkillTimes[i][0] = GameCanvas.now;
                  activeSkillTimes[i][1] = 0L;
                  activeSkills[i][1] = -1;
                  activeSkills[i][0] = 0;
               }
               break;
            case 13:
               // A chain whose current sprite has timerTick -1 is reset and dropped, with j--
               // keeping the index on the entry that slid down. A chain whose first animation has
               // finished at state 0 switches to its looping animation 1 and casts its next stage
               // through the pool.
               for (int j = 0; j < activeEffects.size(); j++) {
                  TextChain chain = (TextChain)activeEffects.elementAt(j);
                  if (chain.getCurrent().timerTick == -1L) {
                     chain.resetState();
                     activeEffects.removeElementAt(j);
                     j--;
                  } else if (!chain.getCurrent().disabled && chain.getCurrent().animDone && chain.getCurrent().animState == 0) {
                     chain.getCurrent().layer = 0;
                     chain.getCurrent().setAnimation(1, true);
                     chain.getCurrent().looping = true;
                     if (chain.getCurrent().frameValues[2] == 0) {
                        this.castOrQueueSkill(13, chain.getCurrent().frameValues[3], false, chain);
                     } else {
                        this.castOrQueueSkill(13, chain.getCurrent().frameValues[3] + 26 + 1, false, chain);
                     }
                  }
               }

               // Row 13 is released only when no chain is left and its timer has also run out.
               if (activeEffects.size() == 0 && activeSkillTimes[i][1] < GameCanvas.now - activeSkillTimes[i][0]) {
                  activeSkillTimes[i][0] = GameCanvas.now;
                  activeSkillTimes[i][1] = 0L;
                  activeSkills[i][1] = -1;
                  activeSkills[i][0] = 0;
               }
               break;
            case 21:
               if (activeSkillTimes[i][1] < GameCanvas.now - activeSkillTimes[i][0]) {
                  activeSkillTimes[i][0] = GameCanvas.now;
                  activeSkillTimes[i][1] = 0L;
                  activeSkills[i][1] = -1;
                  activeSkills[i][0] = 0;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Kind 25 is listed only when SkillData.scaleByLevel(25, value) is not below a draw from
    * GameCanvas.randomInt(0, 100). After 17 entries the count wraps to 0, so getSkillCount then
    * reports only entries added after the wrap.
    */
   private void addCombatEffect(int kind, int value) {
      if (kind == 25) {
         if (SkillData.scaleByLevel(kind, value) < GameCanvas.randomInt(0, 100)) {
            return;
         }
      } else if (kind == 114 && 100 < GameCanvas.randomInt(0, 100)) {
         return;
      }

      this.combatEffects[this.combatEffectCount][0] = kind;
      this.combatEffects[this.combatEffectCount][1] = value;
      this.combatEffectCount++;
      if (this.combatEffectCount >= 17) {
         this.combatEffectCount = 0;
      }
   }

   public final void clearEffectFlags() {
      for (int i = 0; i < this.effectFlags.length; i++) {
         this.effectFlags[i] = false;
      }
   }

   /**
    * This clears active skill rows, chains, queued effects, the tip, effect flags and combat
    * effects, then disables pooled sprites.
    */
   public final void resetSession() {
      // Every row returns to id 0 and sprite -1.
      for (int i = 0; i < activeSkills.length; i++) {
         activeSkills[i][0] = 0;
         activeSkills[i][1] = -1;
      }

      if (activeEffects != null) {
         for (int i = 0; i < activeEffects.size(); i++) {
            ((TextChain)activeEffects.elementAt(i)).resetState();
         }
      }

      activeEffects = null;

      // removeElementAt(i--) keeps the index on the element that slid down, so every queued sprite
      // is disabled and removed.
      for (int i = 0; i < getEffectQueue().size(); i++) {
         Unit queued = (Unit)getEffectQueue().elementAt(i);
         queued.disabled = true;
         getEffectQueue().removeElementAt(i--);
      }

      spriteQueue = null;
      this.hideTipSprite();
      this.clearEffectFlags();
      this.combatEffectCount = 0;

      // Pool sprites from spriteStartIndex up to spriteCapacity are disabled; entries before
      // spriteStartIndex are not touched.
      for (int index = spriteStartIndex; index < spriteCapacity; index++) {
         Unit sprite = Unit.units[index];
         if (sprite != null && !sprite.disabled) {
            sprite.disabled = true;
         }
      }

      // resetEffects and onEffectEnd run last; onEffectEnd returns the speed to baseSpeed when a
      // main sprite exists.
      this.resetEffects();
      this.onEffectEnd();
   }

   /**
    * Returns the shared directionBuffer as a unit step: 0 gives (0, -1), 1 gives (0, 1), 2 gives
    * (-1, 0), 3 gives (1, 0), and any other value gives (0, 0).
    */
   private short[] getDirectionOffset(int direction) {
      switch (direction) {
         case 0:
            this.directionBuffer[0] = 0;
            this.directionBuffer[1] = -1;
            break;
         case 1:
            this.directionBuffer[0] = 0;
            this.directionBuffer[1] = 1;
            break;
         case 2:
            this.directionBuffer[0] = -1;
            this.directionBuffer[1] = 0;
            break;
         case 3:
            this.directionBuffer[0] = 1;
            this.directionBuffer[1] = 0;
            break;
         default:
            this.directionBuffer[0] = 0;
            this.directionBuffer[1] = 0;
      }

      return this.directionBuffer;
   }

   public final void liftRestrictions() {
      this.clearEffectLocks();
   }

   /**
    * Skill 13 with skillType 0 stores skillPhase in frameValues[3] and sets frameValues[2] to 1.
    * These five casts therefore continue later with animations 26 to 30 (phase + 27, see
    * rebuildCombatEffects).
    */
   public final void initSkillSprites() {
      // skillType 0 selects the one-tile-ahead, 8000 ms placement in triggerSkill for each of the
      // five casts.
      this.skillType = 0;
      this.skillPhase = -1;
      this.castSkill(13, 0, false);
      this.skillPhase = 0;
      this.castSkill(13, 0, false);
      this.skillPhase = 1;
      this.castSkill(13, 0, false);
      this.skillPhase = 2;
      this.castSkill(13, 0, false);
      this.skillPhase = 3;
      this.castSkill(13, 0, false);
   }

   /**
    * The sprite starts hidden; paintSession shows it only while a weapon is equipped and tierLevel
    * is above 4.
    */
   public final void initWeaponEffectSprite() {
      if (this.weaponEffectSprite == null) {
         this.weaponEffectSprite = new Unit();
      }

      this.tipCounter = 0;
      this.weaponEffectSprite.sprite = SpriteSheet.blocks[52];
      this.weaponEffectSprite.setAnimation(0, false);
      this.weaponEffectSprite.disabled = true;
   }

   /**
    * Borrows the template sprite's image when the template exists, and starts hidden.
    */
   public final void initTipSprite() {
      if (this.tipSprite == null) {
         this.tipSprite = new Unit();
      }

      if (Unit.units[baseSpriteIndex] != null) {
         this.tipSprite.sprite = Unit.units[baseSpriteIndex].sprite;
      }

      this.tipSprite.disabled = true;
   }

   public final void hideTipSprite() {
      if (this.tipSprite != null) {
         this.tipSprite.animDone = false;
         this.tipSprite.disabled = true;
      }
   }

   /**
    * Integer division, so price 23 gives tier 4.
    */
   public static int getItemTier(ItemData item) {
      return item.getPrice() / 5;
   }

   /**
    * Marks the row active with its own slot as the id and starts the duration from GameCanvas.now;
    * a repeat cast restarts the timer.
    */
   private static void startSkillTimer(int slot, long duration) {
      activeSkills[slot][0] = slot;
      activeSkillTimes[slot][0] = GameCanvas.now;
      activeSkillTimes[slot][1] = duration;
   }

   /**
    * Tries category 0 item id 0 first, then id 1. The item is used whether or not autoRefill is
    * on; only the message and the tip animation depend on it.
    */
   private void autoRefillItems(Combatant target) {
      boolean used = this.useItemOnActor(0, 0, target);
      if (!used) {
         used = this.useItemOnActor(0, 1, target);
      }

      if (used && autoRefill) {
         GameCanvas.showMessage("\u81ea\u52a8\u8865\u7ed9", 2);
         this.playTipAnimation(0, 12, true);
      }
   }

   /**
    * While attacking, the phase advances and wraps to 0 after getAttackPhaseCount; otherwise it
    * restarts at 0. With tierLevel 6 and facing 2, phase 2 becomes 3 and the frame is
    * skillAnimTable[17][3] = 25. A facing outside 0 to 3 returns 0.
    */
   public final int nextAttackFrame() {
      if (this.attacking) {
         this.attackPhase++;
         if (this.attackPhase > getAttackPhaseCount()) {
            this.attackPhase = 0;
         }
      } else {
         this.attackPhase = 0;
      }

      switch (this.facing) {
         case 0:
            return tierLevel > 7 ? skillAnimTable[11][this.attackPhase] : (tierLevel > 4 ? skillAnimTable[15][this.attackPhase] : skillAnimTable[0][this.attackPhase]);
         case 1:
            return tierLevel > 7 ? skillAnimTable[12][this.attackPhase] : (tierLevel > 4 ? skillAnimTable[16][this.attackPhase] : skillAnimTable[1][this.attackPhase]);
         case 2:
            return tierLevel > 7 ? skillAnimTable[13][this.attackPhase] : (tierLevel > 4 ? skillAnimTable[17][this.attackPhase] : skillAnimTable[2][this.attackPhase]);
         case 3:
            return tierLevel > 7 ? skillAnimTable[14][this.attackPhase] : (tierLevel > 4 ? skillAnimTable[18][this.attackPhase] : skillAnimTable[3][this.attackPhase]);
         default:
            return 0;
      }
   }

   public final boolean isAttackIdle() {
      // Idle means the swing sits on its last phase with the attack window closed, or forceIdle
      // was set by markForceIdle.
      return this.attackPhase == getAttackPhaseCount() && !this.attacking || this.forceIdle;
   }

   public final boolean isAttackEnd() {
      return this.attackPhase == getAttackPhaseCount();
   }

   public final void markForceIdle() {
      this.forceIdle = true;
   }

   /**
    * -1 makes the next nextAttackFrame call while attacking land on phase 0.
    */
   public final void resetAttack() {
      this.attacking = false;
      this.attackTicks = 0;
      this.attackPhase = -1;
   }

   public final void resetIdle() {
      this.idleCounter = 0;
   }

   public final void startAttack() {
      this.attackTicks = 0;
      this.attacking = true;
      this.forceIdle = false;
   }

   /**
    * After startAttack the window closes on the third tick: attackTicks goes 1, 2, 3 and is
    * cleared at 3.
    */
   public final void tickAttack() {
      if (this.attacking) {
         this.attackTicks++;
         if (this.attackTicks > 2) {
            this.attackTicks = 0;
            this.attacking = false;
         }
      }
   }

   /**
    * Only the four-phase swing of tierLevel above 7 can match here, at phase 3.
    */
   public final boolean isLastAttackPhase() {
      return tierLevel > 7 && this.attackPhase == getAttackPhaseCount() - 1;
   }

   /**
    * Every tenth hit also restores comboCount MP, so the tenth hit, if critical, gives 10 + 4 = 14
    * MP and the twentieth normal hit gives 20 + 2.
    */
   public final void onAttackHit(boolean critical) {
      lastInputTime = System.currentTimeMillis();
      if (++comboCount % 10 == 0) {
         this.healMp(comboCount);
      }

      this.healMp(critical ? 4 : 2);
   }

   @Override
   public final void onHpChanged(int amount) {
      // Only the upper bound is clamped; negative amounts pass through unchanged.
      this.hp += amount;
      int max = this.getMaxHp();
      if (this.hp >= max) {
         this.hp = max;
      }
   }

   public final void healMp(int amount) {
      this.mp += amount;
      int max = this.getMaxMp();
      if (this.mp >= max) {
         this.mp = max;
      }
   }

   public final boolean isVisible() {
      return this.heroVisible;
   }

   public final void setQuestGold(int gold) {
      this.currentQuest.rewardGold = gold;
   }

   @Override
   public final void onDeath() {
      GameCanvas.showMessage("\u6b7b\u4ea1", 2);
      this.dead2 = true;
      // The death animation is skillAnimTable[8][0], which is 36.
      this.mainSprite.setAnimation(skillAnimTable[8][0], false);
   }

   public final boolean isUnderAttack() {
      return this.underAttack;
   }

   public final void setQuestExp(int exp) {
      this.currentQuest.rewardExp = exp;
   }

   public final int getSpriteX() {
      return this.spriteX;
   }

   /**
    * The sprite's combatant points back at this session, and moveSpeed is copied to it.
    */
   public final void setSpriteControl(Unit sprite) {
      this.mainSprite = sprite;
      this.mainSprite.combatant = this;
      this.mainSprite.layer2 = 1;
      this.mainSprite.speed = this.moveSpeed;
   }

   /**
    * The normal path appends currentQuest and grows the array by five when full. After updateQuest
    * has found an existing quest, only the quest at currentQuestIndex, set by the last
    * getQuestState, receives the capacity, and questPending is cleared.
    */
   public final void addQuest(int capacity) {
      if (!this.questPending) {
         this.currentQuest.capacity = capacity;
         GridData quest = this.currentQuest;
         if (this.questCount >= this.questCapacity) {
            GridData[] grown = new GridData[this.questCount + 5];
            System.arraycopy(this.quests, 0, grown, 0, this.questCount);
            this.quests = new GridData[this.questCount + 5];
            this.quests = grown;
            this.questCapacity = this.questCount + 5;
         }

         this.quests[this.questCount] = quest;
         this.questCount++;
      } else {
         this.quests[this.currentQuestIndex].capacity = capacity;
         this.questPending = false;
      }
   }

   public final int getSpriteY() {
      return this.spriteY;
   }

   public final void setUnderAttack(boolean underAttack) {
      this.underAttack = underAttack;
   }

   public final void addCompleted(int questId) {
      this.addCompletedQuest(questId);
   }

   /**
    * Like addItemToSlot with count 1. enhance and quality apply only to a newly created item; a
    * stacked item keeps its own values.
    */
   public final boolean addItemWithBonus(int type, int id, int unused, int enhance, int quality) {
      int free = this.compactSlots();
      if (free > 0) {
         this.targetSlot = slotLimit - free;
         if (!this.tryStackItem(type, id, 1, this.targetSlot + 1)) {
            this.loadSlotItem(type, id);
            this.slots[this.targetSlot].setPower(1);
            if (enhance > 0) {
               this.slots[this.targetSlot].setHits(enhance);
            }

            if (quality > 0) {
               this.slots[this.targetSlot].setSelected(quality);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final int findQuestIndex(int questId) {
      for (int i = 0; i < this.questCount; i++) {
         if (this.quests[i].questId == questId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Also stores the found index in currentQuestIndex for completeQuest and addQuest; a miss
    * returns -1 and leaves the index as it was.
    */
   public final int getQuestState(int questId) {
      for (int i = 0; i < this.questCount; i++) {
         if (this.quests[i].questId == questId) {
            this.currentQuestIndex = i;
            return this.quests[i].state;
         }
      }

      return -1;
   }

   /**
    * A new table replaces the static one: rows 0 to 2 link the three gear slots, row 3 follows
    * selectedSlotIndex through slotRowMap, and rows 4 to 7 start as (0, 0).
    */
   public final void initItemTable() {
      equipSlots = new int[8][2];
      equipSlots[0][0] = 1;
      equipSlots[0][1] = 0;
      equipSlots[1][0] = 1;
      equipSlots[1][1] = 1;
      equipSlots[2][0] = 1;
      equipSlots[2][1] = 2;
      if (selectedSlotIndex > -1) {
         equipSlots[3][0] = 1;
         equipSlots[3][1] = this.slotRowMap[selectedSlotIndex];
      } else {
         equipSlots[3][0] = 0;
         equipSlots[3][1] = -1;
      }
   }

   public final int findCompletedIndex(int questId) {
      for (int i = 0; i < this.completedCount; i++) {
         if (this.completedQuests[i] == questId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Unlike initItemTable, this leaves row 3 unchanged when nothing is selected.
    */
   public final void refreshSelectedSlot() {
      if (selectedSlotIndex > -1) {
         equipSlots[3][0] = 1;
         equipSlots[3][1] = this.slotRowMap[selectedSlotIndex];
      }
   }

   public final boolean hasPendingLevelUp() {
      return this.pendingLevelUps > 0;
   }

   public final void clearLevelUps() {
      this.pendingLevelUps = 0;
   }

   /**
    * Entries are added in order and the whole list is then cleared, so an entry that finds no free
    * slot is not kept.
    */
   public final void applyPendingItems() {
      if (pendingItems.size() > 0) {
         for (int i = 0; i < pendingItems.size(); i++) {
            int[] entry = (int[])pendingItems.elementAt(i);
            this.addItemToSlot(entry[0], entry[1], entry[2]);
         }

         pendingItems.removeAllElements();
      }
   }

   /**
    * Total experience for a level: level 1 gives 2 * 1 * 6 * 5 / 6 = 10, level 2 gives 35 and
    * level 3 gives 80.
    */
   public final int getExpForLevel(int level) {
      return (level + 1) * level * (level + 5) * 5 / 6;
   }

   /**
    * Sums the power of every matching backpack stack, so stacks of 99 and 20 count as 119.
    */
   public final int countItems(int type, int id) {
      int total = 0;

      for (int i = 3; i < slotLimit; i++) {
         ItemData item = this.slots[i];
         if (item != null && type == item.getCategory() && id == item.getIndex()) {
            total += item.getPower();
         }
      }

      return total;
   }

   /**
    * Same test as isQuestComplete, by position in quests; the position must be below questCount.
    */
   public final boolean isQuestDone(int index) {
      GridData quest = this.quests[index];
      if (quest.requiredCounts != null) {
         for (int i = 0; i < quest.requiredCounts.length; i++) {
            if (quest.progressCounts[i] < quest.requiredCounts[i]) {
               return false;
            }
         }

         return true;
      } else {
         return true;
      }
   }

   public final int getExpInLevel() {
      // Clamped at 0, which covers expPoints below expFloor.
      int exp = this.expPoints - this.expFloor;
      return exp < 0 ? 0 : exp;
   }

   public final void setSelectedSlotIndex(int index) {
      selectedSlotIndex = index;
   }

   public final int getExpRange() {
      return this.expCeiling - this.expFloor;
   }

   /**
    * gained works out to pending, so two pending levels add 8 attribute points and 2 bonus points.
    * The pending count stays until clearLevelUps.
    */
   public final void applyLevelUp() {
      int pending = this.pendingLevelUps;
      this.attributePoints += pending << 2;
      int previousLevel = this.speed - pending;
      int gained = this.speed + 1 - (previousLevel + 1);
      if (gained > 0) {
         this.bonusPoints = gained + this.bonusPoints;
      }
   }

   /**
    * expPoints starts at getExpForLevel(1) = 10, the floor of level 1, so getExpInLevel begins at
    * 0; baseCritRate starts at 0 here but at 2 in setStats and resetForNewLevel.
    */
   public final void resetStartingStats() {
      this.speed = 1;
      this.gold = 2000;
      this.expPoints = this.getExpForLevel(this.speed);
      this.refreshMaxStats();
      this.attributePoints = 1;
      this.bonusPoints = 1;
      this.vitality = 10;
      this.agility = 1;
      this.strength = 5;
      this.baseCritRate = 0;
      this.baseCritDamage = 150;
      this.moveSpeed = 5;
      this.baseSpeed = 5;
      GameCanvas.setScrollSpeed(this.moveSpeed);
   }

   public final void clearSlotRows() {
      for (int i = 0; i < 3; i++) {
         // Marks the first three dmgVisible entries -1.
         this.dmgVisible[i] = -1;
      }
   }

   // packs the backpack slots together and returns how many are free
   public final int compactSlots() {
      // Worked case: slot 3 empty, slot 4 holding A, the rest empty. At slot 4 a gap is known, so
      // the entries from 4 on shift down to 3, the freed last entry is nulled and scanning resumes
      // from there. writeIndex ends at 4, and 51 - 4 = 47 free is returned.
      int gapFound = 0;
      int writeIndex = 3;
      int readIndex = 3;

      for (int i = 3; i < slotLimit; i++) {
         if (this.slots[readIndex] == null) {
            gapFound = 1;
         } else {
            if (gapFound != 0) {
               System.arraycopy(this.slots, readIndex, this.slots, writeIndex, slotLimit - readIndex);
               int clearIndex;
               int last = clearIndex = slotLimit - 1;

               // The shift moved readIndex - writeIndex entries down, so that many entries at the
               // end are nulled.
               for (; clearIndex > last - (readIndex - writeIndex); clearIndex--) {
                  this.slots[clearIndex] = null;
               }

               gapFound = 0;
               readIndex = writeIndex;
            }

            writeIndex++;
         }

         readIndex++;
      }

      return slotLimit - writeIndex;
   }

   /**
    * Attribute and bonus points are set equal to the level, and every skillLevels entry is zeroed.
    */
   public final void resetForNewLevel() {
      this.vitality = 10;
      this.agility = 1;
      this.strength = 5;
      this.baseCritRate = 2;
      this.baseCritDamage = 150;
      this.attributePoints = this.speed;
      this.bonusPoints = this.speed;

      for (int i = 0; i < this.skillLevels.length; i++) {
         this.skillLevels[i] = 0;
      }

      this.recalcStats();
   }

   /**
    * Does nothing before initTipSprite or when the sprite to borrow from is missing. Mode 1
    * borrows the image at mainSpriteIndex and any other mode the template's image.
    */
   public final void playTipAnimation(int mode, int anim, boolean restart) {
      if (this.tipSprite != null) {
         this.tipMode = mode;
         if (mode == 1) {
            if (Unit.units[mainSpriteIndex] == null) {
               return;
            }

            this.tipSprite.sprite = Unit.units[mainSpriteIndex].sprite;
         } else {
            if (Unit.units[baseSpriteIndex] == null) {
               return;
            }

            this.tipSprite.sprite = Unit.units[baseSpriteIndex].sprite;
         }

         this.tipSprite.disabled = false;
         this.tipSprite.setAnimation(anim, restart);
      }
   }

   /**
    * A known quest takes a non-null title and subtitle, is marked done and sets questPending. An
    * unknown id falls through to showQuest, which builds a new currentQuest.
    */
   public final void updateQuest(int questId, String title, String subtitle, boolean setDialog) {
      for (int i = 0; i < this.questCount; i++) {
         if (this.quests[i].questId == questId) {
            if (title != null) {
               this.quests[i].title = title;
            }

            if (subtitle != null) {
               this.quests[i].subtitle = subtitle;
               if (setDialog) {
                  this.dialogTitle = subtitle;
               }
            }

            this.quests[i].done = true;
            this.questPending = true;
            return;
         }
      }

      this.showQuest(questId, title, subtitle, setDialog);
   }

   public final void setTime(long time) {
      this.time = time;
   }

   public final boolean isWithinTimeout(long now) {
      // Inclusive at exactly 5000 ms: with time 1000 the window lasts until now is 6000.
      return now - this.time <= this.timeoutMs;
   }

   /**
    * Only the first matching stack is reduced. If count exceeds it, the stack is removed and the
    * remainder is not taken from other stacks.
    */
   public final void consumeItem(int type, int id, int count) {
      for (int i = 3; i < slotLimit; i++) {
         ItemData item = this.slots[i];
         if (item != null && type == item.getCategory() && id == item.getIndex()) {
            item.setPower(item.getPower() - count);
            if (item.getPower() < 1) {
               this.removeSlot(i);
            }
            break;
         }
      }
   }

   public final void updateRegen(long now) {
      // A step needs more than 1000 ms since the last one, so regen and auto potions run at most
      // once per second.
      if (now - this.lastRegenTime > 1000L) {
         // Each tick pays out one share of the queued heal, at most once per second.
         // takeDamage with a negative amount heals.
         if (this.regenTicks > 0) {
            this.regenTicks--;
            this.takeDamage(-this.regenPerTick);
            this.addDamageNumber(-2, -(37 >> 1));
         }

         this.lastRegenTime = now;
         // The HP percent uses integer division: 400 of 1050 gives 38, below the threshold of 40.
         if (this.hp * 100 / this.getMaxHp() < autoPotionThreshold) {
            this.autoRefillItems(this);
         }

         // The deputy's threshold is 40 * 5 / 6 = 33 percent, measured against its hpMax.
         if (!DeputyGeneral.isDead && GameCanvas.party[1] != null
            && GameCanvas.party[1].hp * 100 / GameCanvas.party[1].hpMax < autoPotionThreshold * 5 / 6) {
            this.autoRefillItems(GameCanvas.party[1]);
         }
      }

      // The combo resets after more than 3000 ms since the last hit or the last reset.
      if (now - lastInputTime > 3000L) {
         comboCount = 0;
         lastInputTime = now;
      }
   }

   /**
    * Records the target's typeId only outside the setTime window, growing the array by ten when it
    * is full.
    */
   public final void recordDefeated(Creature target) {
      if (!this.isWithinTimeout(GameCanvas.now)) {
         if (this.defeatedCount >= this.defeatedCapacity) {
            this.defeatedIds = GfxTools.expandIntArray(this.defeatedIds, this.defeatedCount, 10);
            this.defeatedCapacity = this.defeatedCount + 10;
         }

         this.defeatedIds[this.defeatedCount] = target.getBounds().typeId;
         this.defeatedCount++;
      }
   }

   /**
    * GridData data, slots and item caches are dropped before resetSession runs.
    */
   public final void dispose() {
      for (int i = 0; i < this.quests.length; i++) {
         if (this.quests[i] != null) {
            GridData quest = this.quests[i];
            quest.requiredCounts = null;
            quest.progressCounts = null;
            quest.targetIds = null;
            quest.notifyFlags = null;
            quest.title = null;
            quest.subtitle = null;
            quest.requirementCount = 0;
            quest.rewardExp = 0;
            quest.rewardGold = 0;
            quest.rewardItemCount = 0;
            quest.rewardItems = null;
         }
      }

      this.quests = null;
      this.completedQuests = null;
      this.currentQuest = null;
      this.dialogTitle = null;
      this.mainSprite = null;
      this.defeatedIds = null;
      this.itemCounts = null;
      this.targetMob = null;
      this.statusSprite = null;
      this.skillLevels = null;
      this.skills = null;

      for (int i = 0; i < this.slots.length; i++) {
         if (this.slots[i] != null) {
            this.slots[i].clear();
         }
      }

      this.slots = null;
      ItemData.records = null;
      ItemData.names = null;
      ItemData.descriptions = null;
      // resetSession runs last; since mainSprite is already null, its onEffectEnd call leaves the
      // speed alone.
      this.resetSession();
   }

   public final void setStats(int vitality, int agility, int strength) {
      // Unlike resetStartingStats, this keeps level, gold and points and only sets attributes,
      // crit bases and speed.
      this.vitality = vitality;
      this.agility = agility;
      this.strength = strength;
      this.baseCritRate = 2;
      this.baseCritDamage = 150;
      this.moveSpeed = 5;
      this.baseSpeed = 5;
      GameCanvas.setScrollSpeed(this.moveSpeed);
      this.refreshMaxStats();
   }

   public final void setQuestState(int questId, int level) {
      for (int i = 0; i < this.questCount; i++) {
         if (this.quests[i].questId == questId) {
            this.quests[i].state = level;
            break;
         }
      }
   }

   /**
    * A count below 1 counts as 1, and only the first quest and target matching targetId advance.
    * Progress over the requirement is cut back and returns 0, otherwise 1, and no match returns
    * -1. With required 5 and progress 4, adding 1 returns 1, while adding 3 clamps to 5 and
    * returns 0.
    */
   public final int addQuestProgress(int targetId, int count) {
      int amount = count < 1 ? 1 : count;

      for (int i = 0; i < this.questCount; i++) {
         if (this.quests[i].targetIds != null) {
            GridData quest = this.quests[i];

            for (int j = 0; j < quest.targetIds.length; j++) {
               if (quest.targetIds[j] == targetId) {
                  quest.progressCounts[j] = amount + quest.progressCounts[j];
                  int result;
                  if (quest.progressCounts[j] > quest.requiredCounts[j]) {
                     quest.progressCounts[j] = quest.requiredCounts[j];
                     result = 0;
                  } else {
                     result = 1;
                  }

                  // The pickup notice shows only for a target flagged 1 whose progress did not
                  // overflow.
                  if (result == 1 && quest.notifyFlags[j] == 1) {
                     GameCanvas.showMessage(new StringBuffer().append("\u83b7\u5f97|").append(taskNames[quest.targetIds[j]]).toString(), 2);
                  }

                  // done switches to true only once, so the completion toast fires a single
                  // time per quest.
                  if (!quest.done && isQuestComplete(quest)) {
                     quest.done = true;
                     GameCanvas.refreshStatus();
                     GameCanvas.showMessage("\u4efb\u52a1\u5b8c\u6210", 3);
                  }

                  return result;
               }
            }
         }
      }

      return -1;
   }

   /**
    * This appends one reward row (type, id, count), growing rewardItems by one row each time.
    */
   public final void addItemEntry(int type, int id, int count) {
      // currentQuest must already exist from showQuest or updateQuest; completeQuest later reads
      // these rows as type, id and count.
      GridData quest = this.currentQuest;
      if (quest.rewardItems == null) {
         quest.rewardItems = new int[1][3];
      } else {
         int[][] grown = new int[quest.rewardItemCount + 1][3];
         System.arraycopy(quest.rewardItems, 0, grown, 0, quest.rewardItemCount);
         quest.rewardItems = new int[quest.rewardItemCount + 1][3];
         quest.rewardItems = grown;
      }

      quest.rewardItems[quest.rewardItemCount][0] = type;
      quest.rewardItems[quest.rewardItemCount][1] = id;
      quest.rewardItems[quest.rewardItemCount][2] = count;
      quest.rewardItemCount++;
   }

   @Override
   public final void slowBy(int amount) {
      // Speed never goes below 0, and in the zero case syncStatus is not called. onEffectEnd
      // restores speed to baseSpeed.
      if (amount < this.moveSpeed) {
         // moveSpeed 5 slowed by 2 gives 3; a slow of 5 or more sets 0.
         this.mainSprite.speed = this.moveSpeed -= amount;
         GameCanvas.setScrollSpeed(this.mainSprite.speed);
      } else {
         this.moveSpeed = 0;
         this.mainSprite.speed = 0;
      }
   }

   /**
    * This writes into targetSlot, so callers must set targetSlot first. Type 1 items take their
    * grade from getSlotKey(id + 1) unless that is -1, in which case they use the base value.
    */
   public final void loadSlotItem(int type, int id) {
      ItemData item = ItemData.create(type, id);
      short baseValue = ItemData.getStackLimit(type, id);
      if (type == 1) {
         byte rank = ItemData.getSlotKey(id + 1);
         if (rank > -1) {
            item.setSlot(rank);
         } else {
            item.setSlot(baseValue);
         }
      }

      this.slots[this.targetSlot] = item;
   }

   public final void copySlot(int from, int to) {
      // Copies the reference of the backpack item at from into absolute index to, so both entries
      // then refer to the same ItemData.
      this.slots[to] = this.getAllySlot(from);
   }

   public final void gainGold(int amount) {
      // goldBonus 20 and amount 50 give 120 * 50 / 100 = 60, times doubleMoney; Math.abs keeps the
      // change from lowering gold.
      int gained = (this.goldBonus + 100) * amount / 100 * GameCanvas.doubleMoney;
      int current = this.gold;
      this.gold = Math.abs(gained) + current;
   }

   public final void spendGold(int amount) {
      // The absolute value is subtracted, so -30 and 30 both spend 30.
      this.gold -= Math.abs(amount);
   }

   /**
    * gained = (expBonus + 100) * amount / 100 * doubleExp, so expBonus 50 and amount 40 give 60.
    * At level 99 nothing is added. From 10 at level 1, adding 60 gives 70, which passes 35 but not
    * 80: level 2 and one pending level up. The deputy then gets 80 percent, here 48, when shareExp
    * is on and it is alive below level 99.
    */
   public final int gainExp(int amount) {
      int gained = (this.expBonus + 100) * amount / 100 * GameCanvas.doubleExp;
      if (this.speed < 99) {
         this.expPoints += Math.abs(gained);
         int pending = this.pendingLevelUps;
         int levelsGained;
         if (this.speed < 99) {
            int previousLevel = this.speed;

            while (this.expPoints >= this.getExpForLevel(this.speed + 1)) {
               this.speed++;
            }

            if (previousLevel < this.speed) {
               levelsGained = this.speed - previousLevel;
            } else {
               levelsGained = 0;
            }
         } else {
            levelsGained = 0;
         }

         this.pendingLevelUps = pending + levelsGained;
      }

      if (shareExp && DeputyGeneral.getActive() != null && !DeputyGeneral.isDead && DeputyGeneral.getActive().level < 99) {
         DeputyGeneral.getActive().addExperience(gained * 80 / 100);
      }

      return gained;
   }

   @Override
   public final int getSkillId(int index) {
      return this.combatEffects[index][0];
   }

   @Override
   public final int getSkillParam(int index) {
      return this.combatEffects[index][1];
   }

   /**
    * Collectible codes are type * 1000 + id. A match in ItemData.weaponIds clears its charge and
    * reports the item without using a backpack slot; otherwise the item is added as in
    * addItemToSlot.
    */
   public final boolean addItem(int type, int id, int count, boolean collectible) {
      boolean added;
      if (collectible && findAndClearItem(type * 1000 + id) > -1) {
         GameCanvas.showItemMessage(type, id, count, true);
         added = true;
      } else {
         int free = this.compactSlots();
         if (free > 0) {
            this.targetSlot = slotLimit - free;
            if (!this.tryStackItem(type, id, count, this.targetSlot + 1)) {
               this.loadSlotItem(type, id);
               this.slots[this.targetSlot].setPower(count);
            }

            added = true;
         } else {
            added = false;
         }
      }

      return added;
   }

   /**
    * Resetting done lets completion be detected again for the new requirements.
    */
   public final void setCurrentQuestRequirements(int[] targetIds, int[] notifyFlags, int[] requiredCounts, int[] progressCounts) {
      this.currentQuest.done = false;
      this.currentQuest.requirementCount = targetIds.length;
      this.currentQuest.targetIds = targetIds;
      this.currentQuest.notifyFlags = notifyFlags;
      this.currentQuest.requiredCounts = requiredCounts;
      this.currentQuest.progressCounts = progressCounts;
   }

   /**
    * Positions are backpack indices. For the same index and category, category 0 stacks below 99
    * merge, moving the source's equip link over when the destination has none; if the source does
    * not fit, the destination fills to 99, so 90 and 15 become 99 and 6. The same item of another
    * category changes nothing. Otherwise the two positions swap, including with an empty one.
    */
   public final void swapOrMergeSlots(int from, int to) {
      if (this.getAllySlot(to) != null
         && this.getAllySlot(from).getIndex() == this.getAllySlot(to).getIndex()
         && this.getAllySlot(from).getCategory() == this.getAllySlot(to).getCategory()) {
         if (this.getAllySlot(from).getCategory() == 0 && this.getAllySlot(to).getPower() < 99) {
            int room = 99 - this.getAllySlot(to).getPower();
            if (this.getAllySlot(from).getPower() <= room) {
               ItemData source = this.getAllySlot(from);
               ItemData destination = this.getAllySlot(to);
               if (destination.state == -1) {
                  destination.state = source.state;
                  source.state = -1;
                  if (destination.state != -1) {
                     equipSlots[destination.state][1] = to;
                  }
               }

               this.getAllySlot(to).addPower(this.getAllySlot(from).getPower());
               this.removeAllySlot(from);
            } else {
               this.getAllySlot(to).addPower(room);
               this.getAllySlot(from).setPower(this.getAllySlot(from).getPower() - room);
            }
         }
      } else {
         ItemData previous = this.slots[to + 3];
         this.slots[to + 3] = this.slots[from + 3];
         this.slots[from + 3] = previous;
      }
   }

   @Override
   public final void setPosition(int x, int y) {
      this.spriteX = x;
      this.mainSprite.x = x;
      this.spriteY = y;
      this.mainSprite.y = y;
   }

   public final void setVisible(boolean visible) {
      this.heroVisible = visible;
   }

   /**
    * Kind 104 blocks items and skills, 105 blocks everything, and 107 blocks only fleeing.
    * clearEffectLocks lifts all of them.
    */
   @Override
   public final void setEffectKind(int kind) {
      if (kind == 104) {
         this.canUseItems = false;
         this.canUseSkills = false;
      } else if (kind == 105) {
         this.canUseItems = false;
         this.canUseSkills = false;
         this.canFlee = false;
         this.canMove = false;
      } else if (kind == 107) {
         this.canFlee = false;
      }
   }

   /**
    * Effect kinds map to the effectFlags indices read by rebuildCombatEffects. Kinds not listed are
    * ignored.
    */
   public final void setEffectFlag(int kind) {
      if (kind == 2) {
         this.effectFlags[0] = true;
      } else if (kind == 1) {
         this.effectFlags[1] = true;
      } else if (kind == 4) {
         this.effectFlags[2] = true;
      } else if (kind == 5) {
         this.effectFlags[3] = true;
      } else if (kind == 113) {
         this.effectFlags[4] = true;
      } else if (kind == 114) {
         this.effectFlags[5] = true;
      } else if (kind == 26) {
         this.effectFlags[6] = true;
      } else if (kind == 14) {
         this.effectFlags[7] = true;
      } else if (kind == 15) {
         this.effectFlags[8] = true;
      } else if (kind == 16) {
         this.effectFlags[9] = true;
      } else if (kind == 17) {
         this.effectFlags[10] = true;
      } else if (kind == 18) {
         this.effectFlags[11] = true;
      } else if (kind == 106) {
         this.effectFlags[12] = true;
      }

      if (kind == 105) {
         this.effectFlags[13] = true;
      }

      if (kind == 109) {
         this.effectFlags[14] = true;
      }
   }

   /**
    * drawStatusIcons receives negated offsets, while paintOverlay receives them as given.
    */
   public final void paintSession(Graphics graphics, int offsetX, int offsetY) {
      this.drawStatusIcons(graphics, 0 - offsetX, 0 - offsetY);
      // The tip sprite follows the session each frame, and mode 0 draws it at the feet rather than
      // at mid-height.
      if (this.tipSprite != null && !this.tipSprite.disabled) {
         if (this.tipMode == 0) {
            this.tipSprite.x = this.spriteX;
            this.tipSprite.y = this.spriteY + 1;
         } else {
            this.tipSprite.x = this.spriteX;
            this.tipSprite.y = this.spriteY - (37 >> 1);
         }

         this.tipSprite.paintOverlay(graphics, offsetX, offsetY);
         this.tipSprite.advanceFrame();
      }

      // Once its animation finishes, the tip sprite is hidden again.
      if (this.tipSprite == null ? false : this.tipSprite.animDone) {
         this.hideTipSprite();
      }

      // During the setTime window, tip animation 12 is requested on every paint without a restart.
      if (this.isWithinTimeout(GameCanvas.now)) {
         this.playTipAnimation(0, 12, false);
      }

      // The guide step advances when the swing is on its last phase and the body sprite shows
      // frame 9.
      if (this.isAttackEnd() && this.mainSprite.frameIndex == 9) {
         GameCanvas.setGuideState(3);
         GameCanvas.setGuideFlag(1);
      }

      // Weapon glow uses animation 0 above tier 9, and animation 1 for tiers 5 to 9.
      if (weaponEquipped && this.weaponEffectSprite != null && tierLevel > 4) {
         if (tierLevel > 9) {
            this.weaponEffectSprite.setAnimation(0, false);
         } else {
            this.weaponEffectSprite.setAnimation(1, false);
         }

         short[] state = SpriteSheet.savedState;
         // The position comes from SpriteSheet.savedState unless its first entry is -1, 0 or 4.
         // The low nibble of entry 3 sets flipX and the high nibble sets flipY, and resetState
         // clears the saved state after drawing.
         if (state[0] != -1 && state[0] != 0 && state[0] != 4) {
            this.weaponEffectSprite.x = state[1] + 1;
            this.weaponEffectSprite.y = state[2] - 8;
            this.weaponEffectSprite.flipX = (state[3] & 0xf) > 0;
            this.weaponEffectSprite.flipY = (state[3] & 0xf0) >= 16;
            this.weaponEffectSprite.disabled = false;
            this.weaponEffectSprite.timerTick = -1L;
            this.weaponEffectSprite.paintOverlay(graphics, 0, 0);
            this.weaponEffectSprite.advanceFrame();
            SpriteSheet.resetState();
         }
      }
   }


   /**
    * Called after a level change. Nothing is to be re-derived: a skill unlocks by level when it is
    * used, as GameCanvas checks its unlockLevel against the hero's level.
    */
   public final void updateSkills() {
   }



   /**
    * Lets only the first enemy hit of a swing give the hit feedback (onAttackHit);
    * Combatant.takeDamage clears it. The attack code is to set it when a swing starts.
    */
   public boolean hitFlashPending;

   /** The id of the event whose script runs; its quest and record use this id. */
   public static int currentEventId;


   /**
    * Hint state, set to 1 when the quest hint is shown from the system menu.
    */
   public int hintMode;
   public int hintPage;
   public int hintStep;
}
