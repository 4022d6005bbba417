/*
 * Static helpers that sort CharacterProfileInfo lists in place with Collections.sort. That sort is
 * stable, so elements that compare equal keep their input order. Guild members are ordered by
 * guild grade, then levelEx, then level, each descending, with nickname ascending as the final
 * tiebreak. Friends use the same order without the grade. Your own characters are ordered newest
 * sync time first, optionally with the current character moved to the front.
 */
package com.zalvovan.bnsmw;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortManager {
    public static void sortGuildMembers(List<CharacterProfileInfo> list){
        Collections.sort(list, new Comparator<CharacterProfileInfo>() {
            @Override
            public int compare(CharacterProfileInfo o1, CharacterProfileInfo o2) {
                // A higher grade sorts earlier. For example, grade 3 comes before grade 1, and
                // equal grades fall through to levelEx.
                if(o1.getMunpagrade() > o2.getMunpagrade()) return -1;
                else if(o1.getMunpagrade() < o2.getMunpagrade()) return 1;
                else {
                    if(o1.getLevelEx() > o2.getLevelEx()) return -1;
                    else if(o1.getLevelEx() < o2.getLevelEx()) return 1;
                    else {
                        if(o1.getLevel() > o2.getLevel()) return -1;
                        else if(o1.getLevel() < o2.getLevel()) return 1;
                        else {
                            // String.compareTo is case-sensitive and orders by UTF-16 code unit,
                            // so "Zed" sorts before "amy". Nicknames must be non-null here.
                            return o1.getNickname().compareTo(o2.getNickname());
                        }
                    }
                }
            }
        });
    }

    public static void sortFriends(List<CharacterProfileInfo> list){
        Collections.sort(list, new Comparator<CharacterProfileInfo>() {
            @Override
            public int compare(CharacterProfileInfo o1, CharacterProfileInfo o2) {
                // This is the same descending chain as for guild members, starting at levelEx
                // because friends have no grade key.
                if(o1.getLevelEx() > o2.getLevelEx()) return -1;
                else if(o1.getLevelEx() < o2.getLevelEx()) return 1;
                else {
                    if(o1.getLevel() > o2.getLevel()) return -1;
                    else if(o1.getLevel() < o2.getLevel()) return 1;
                    else {
                        return o1.getNickname().compareTo(o2.getNickname());
                    }
                }
            }
        });
    }

    public static void sortMyCharacters(List<CharacterProfileInfo> list){
        Collections.sort(list, new Comparator<CharacterProfileInfo>() {
            @Override
            public int compare(CharacterProfileInfo o1, CharacterProfileInfo o2) {
                // The larger sync time sorts first. Equal times return 0, so the stable sort
                // leaves those characters in their incoming order.
                if(o1.getSyncTime() > o2.getSyncTime()) return -1;
                else if(o1.getSyncTime() < o2.getSyncTime()) return 1;
                else {
                    return 0;
                }
            }
        });
    }

    public static void sortMyCharacters(List<CharacterProfileInfo> list, final String currentCharacterId){
        Collections.sort(list, new Comparator<CharacterProfileInfo>() {
            @Override
            public int compare(CharacterProfileInfo o1, CharacterProfileInfo o2) {
                // The o1 check runs first, so whichever argument matches currentCharacterId is
                // placed ahead. getCharacterId() must be non-null. A null currentCharacterId
                // matches nothing, which leaves the plain sync-time order.
                if(o1.getCharacterId().equals(currentCharacterId)) return -1;
                else if(o2.getCharacterId().equals(currentCharacterId)) return 1;
                else {
                    if(o1.getSyncTime() > o2.getSyncTime()) return -1;
                    else if(o1.getSyncTime() < o2.getSyncTime()) return 1;
                    else {
                        return 0;
                    }
                }
            }
        });
    }
}
