/*
 * Draws a full-screen dimmed menu overlay: a header with a close button, a grid of menu cells and
 * an optional message line. The cells come from ClientDonorGuiProtocol.availableMenu, with a
 * family entry of id -45 appended last. Each cell passes its id to onAction, except the family
 * entry, which calls onFamily. The same GameMenuState decides which cell is highlighted as pending
 * and what message is shown.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.GameMenuState
import com.lorneto.launcher.core.game.GuiChoice

/**
 * Reads only state.pending and state.message; this screen does not change the state itself.
 */
@Composable
fun GameMenuGuiScreen(state:GameMenuState,onAction:(Int)->Unit,onFamily:()->Unit,onClose:()->Unit){
// BoxWithConstraints supplies maxWidth, which sets the column count for the current width.
BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xA6000000)).safeContentPadding().padding(horizontal=20.dp,vertical=12.dp)){
// A width of 880 dp or more gives 5 columns, under 520 dp gives 3, and anything in between gives
// 4.
val donorColumns=if(maxWidth>=880.dp)5 else if(maxWidth<520.dp)3 else 4
// The family entry is always added last, so it falls into the final and possibly shorter grid row.
val picks=ClientDonorGuiProtocol.availableMenu+GuiChoice(-45,"Семья")
val density=LocalDensity.current
// Cells grow from 56 to 64 dp only when the font scale is above 1.15, which leaves room for
// two-line labels.
val cellHeight=if(density.fontScale>1.15f)64.dp else 56.dp
Column(Modifier.fillMaxSize(),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
// The title takes all spare width (weight 1), which pushes the close button to the right edge.
Row(Modifier.fillMaxWidth().heightIn(min = 48.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){
Text("МЕНЮ",Modifier.weight(1f),color=Color.White,fontSize=20.sp,fontWeight=FontWeight.Bold)
IconButton(onClose,Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x991B1B1B)).testTag("donor-close")){Icon(Icons.Default.Close,"Закрыть",Modifier.size(24.dp),Color.White)}
}
// In the grid below, items in full rows span 60/columns units. With 10 picks and 4 columns, the
// last row starts at index 8 and holds 10%4=2 items, so indices 8 and 9 span 30 units each and all
// others span 15.
HorizontalDivider(color=Color(0x55FFFFFF))
// 60-unit line so that the items of a shorter last row are stretched over the whole width
LazyVerticalGrid(GridCells.Fixed(60),Modifier.weight(1f).fillMaxWidth().testTag("donor-grid"),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalArrangement=Arrangement.spacedBy(8.dp)){itemsIndexed(picks,key={_,c->c.id},span={index,_->
val row=(picks.size/donorColumns)*donorColumns
val itemsInRow=if(index>=row && picks.size%donorColumns!=0)picks.size%donorColumns else donorColumns
GridItemSpan(60/itemsInRow)
}){i,item->GameMenuItem(picks,i,item,cellHeight,state,onFamily,onAction)}}
// The message is shown under the grid and capped at two lines, so the grid's weight keeps most of
// the height.
state.message?.let{Text(it,Modifier.testTag("donor-error"),color=Color(0xFFFFADAD),fontSize=12.sp,maxLines=2)}
}}
}

/**
 * Any id not listed, including the family id -45, falls back to the family icon.
 */
private fun menuImage(id:Int)=when(id){0->R.drawable.donor_ic_menu_compass;2->R.drawable.donor_ic_menu_menu_red;4->R.drawable.donor_ic_menu_bag;5->R.drawable.donor_ic_menu_anim;6->R.drawable.donor_ic_menu_ruble;7->R.drawable.donor_ic_menu_car;8->R.drawable.donor_ic_menu_gift_box;9->R.drawable.donor_ic_menu_help_desk;12->R.drawable.donor_ic_menu_calendar;else->R.drawable.donor_ic_menu_family}

/**
 * One grid cell: icon and label. The family entry (-45) opens the family screen; every other id
 * is sent as a menu action. All cells are disabled while a request is pending.
 */
@Composable
private fun GameMenuItem(picks:List<GuiChoice>,index:Int,item:GuiChoice,height:Dp,state:GameMenuState,onFamily:()->Unit,onAction:(Int)->Unit){
// The cell whose id equals state.pending gets the red background. Family detection compares the id
// with -45 only.
Row(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(6.dp)).background(if(state.pending==item.id)Color(0xCCB3122A) else Color(0x991B1B1B)).clickable(enabled=state.pending==null){if(item.id==-45)onFamily() else onAction(item.id)}.padding(horizontal=10.dp).testTag("donor-menu-${item.id}"),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){
// The content description is null, so screen readers announce the label text instead of the icon.
Image(painterResource(menuImage(item.id)),null,Modifier.size(28.dp))
Text(item.title,color=Color.White,fontSize=14.sp,fontWeight=FontWeight.SemiBold,maxLines=2)
}
}
