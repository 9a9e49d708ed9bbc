/*
 * Sound enum with an id and label per entry, where valueOf(Int) maps an id back to its entry
 * through a map built once in the companion.
 */
package com.selrivio.puzzle.ballsort.model

enum class SoundType(private val id:Int, private val description:String){
    MOVE(1,"Move Piece"),
    WIN_GAME(2,"win Game"),
    LOOSE_GAME(3,"Loose Game"),
    CHAT(4,"Chat"),
    BEAT(5,"beat"),
    TICK(6,"tick"),
    TUBE_FILL(7,"king")
    ;

    fun description(): String{
        return description
    }

    fun id(): Int{
        return id
    }

     companion object{
         private val sounds = HashMap<Int, SoundType>()
         fun valueOf(index: Int): SoundType {
             // An unmapped id such as 8 throws a NullPointerException through !!.
             return sounds[index]!!
         }
         init {
             values().forEach { sounds[it.id()] = it
             }
         }
     }
}
