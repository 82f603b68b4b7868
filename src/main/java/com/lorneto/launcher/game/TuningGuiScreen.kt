/*
 * Draws a full-screen tuning service menu from a TuningState snapshot and turns every user choice
 * into a TuningAction passed to onAction. The menu groups come from the offers that
 * ClientTuningProtocol derives from the state. Fixed groups are added after them depending on the
 * state's window, and repair is always added. A sidebar selects the group and a details panel on
 * the right draws that group's content. Paid actions such as painting, wheel geometry, vinyl
 * removal, repair and offer purchases are first put into a shared confirmation holder and are only
 * dispatched once the dialog is accepted. Preview actions are dispatched at once. While a request
 * is pending or an exit was requested, the controls that send actions are disabled.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientTuningProtocol
import com.lorneto.launcher.core.game.TuningAction
import com.lorneto.launcher.core.game.TuningState
import kotlin.math.roundToInt

@Composable
fun TuningGuiScreen(
    s: TuningState,
    onAction: (TuningAction) -> Unit,
    onClose: () -> Unit
) {
    // Offers are recomputed only when the window, parts or car value change, so other state
    // updates reuse the cached list.
    val offers = remember(s.window, s.parts, s.carValue) { ClientTuningProtocol.offers(s) }
    // Offer groups keep the order in which they first appear. The fixed labels follow, and repair
    // is always last, so the list is never empty and groups.first() below cannot fail.
    val groups = remember(offers, s.window) { buildList {
        addAll(offers.map { it.group }.distinct())
        if (ClientTuningProtocol.paintSelectors(s).isNotEmpty()) add("Покраска")
        if (s.window == 2) add("Геометрия")
        if (s.window == 0) add("Винил")
        add("Ремонт")
    } }
    // The selection is saved per window and car, so it survives recreation but resets when either
    // changes. A saved name that is no longer in groups falls into the else branch below and shows
    // no offer cards.
    var group by rememberSaveable(s.window, s.clientCarId) { mutableStateOf(groups.first()) }
    // This is kept as a State object instead of only a delegate so that offer cards can set the
    // same pending confirmation that the dialog at the bottom reads.
    val confirmationState = remember { mutableStateOf<Pair<TuningAction, String>?>(null) }
    var confirmation by confirmationState
    // Every action button is gated on this, so no second request can be sent while one is pending
    // or after an exit was requested.
    val ready = s.pending == null && !s.exitRequested

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0x33000000))
            .safeContentPadding()
            .padding(10.dp)
    ) {
        // The compact layout scales the sidebar and caps the details panel. At 600dp width the
        // sidebar is 138dp, clamped to 124dp, and the details panel is 600-124-16=460dp, capped at
        // 292dp. At 400dp the sidebar is 92dp, raised to 104dp, and the details panel is 280dp.
        val compact = maxWidth < 700.dp
        val sidebarWidth = if (compact) (maxWidth * 0.23f).coerceIn(104.dp, 124.dp) else 180.dp
        val detailsWidth = if (compact) (maxWidth - sidebarWidth - 16.dp).coerceAtMost(292.dp) else 340.dp
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Visual03Panel("tuning_title_car_gradient", Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(when(s.window){0->"СТАЙЛИНГ";1->"СТО";2->"ШИНОМОНТАЖ";else->"ТЮНИНГ"}, color = Color.White,fontWeight=FontWeight.Bold,fontSize=if(compact)14.sp else 18.sp)
                Text(s.title, Modifier.weight(1f).padding(horizontal=10.dp), color=Color.White, fontSize=13.sp, maxLines=1, overflow=TextOverflow.Ellipsis)
                Visual03Panel("tuning_bg_money", Modifier.widthIn(88.dp,150.dp).height(48.dp)){Text("${s.money} ₽", Modifier.align(Alignment.Center).padding(horizontal=10.dp), color=Color.White, fontSize=13.sp)}
                // Refresh is shown only when the state allows it, and it is disabled while not
                // ready.
                if(s.canRefresh)IconButton({onAction(TuningAction.Refresh)},enabled=ready,modifier=Modifier.size(48.dp).testTag("tuning-refresh")){TuningIcon("tuning_refresh",Modifier.fillMaxSize().padding(10.dp))}
                Visual03IconButton("ic_exit","Выйти из сервиса",onClose,Modifier.testTag("donor-close"))
            }
        }
        // The weighted row takes the height left between the title bar and the optional progress
        // bar and message.
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
            LazyColumn(Modifier.width(sidebarWidth).fillMaxHeight(), verticalArrangement=Arrangement.spacedBy(5.dp)) {
                // Items are keyed by the group name. Tapping an item changes only the local
                // selection and sends no action.
                items(groups, key={it}) { name ->
                    Visual03Button(name, { group = name }, Modifier.fillMaxWidth().testTag("tuning-group-$name"), background=if(group==name)"tuning_bg_button_back" else "tuning_bg_black_button_back")
                }
                // The camera and preview-reset buttons always follow the groups and send their
                // actions directly, without confirmation.
                item { Visual03Button("Камера",{onAction(TuningAction.FocusVehicle)},Modifier.fillMaxWidth().testTag("tuning-focus"),ready,background="tuning_bg_black_button_back", icon="tuning_view_car_res") }
                item { Visual03Button("Сбросить предпросмотр",{onAction(TuningAction.ResetPreview)},Modifier.fillMaxWidth().testTag("tuning-reset"),ready,background="tuning_bg_black_button_back", icon="tuning_button_reset") }
            }
            // The spacer pushes the details panel to the right edge, which leaves the middle of
            // the screen clear.
            Spacer(Modifier.weight(1f))
            Surface(Modifier.width(detailsWidth).fillMaxHeight(),RoundedCornerShape(6.dp),Color(0xE51A1A1A)){
                LazyColumn(Modifier.padding(10.dp).testTag("tuning-details"),verticalArrangement=Arrangement.spacedBy(8.dp)){
                    item{Text(group,color=Color.White,fontWeight=FontWeight.Bold,fontSize=18.sp)}
                    // The fixed labels get their own panels, and any other name is treated as an
                    // offer group. Each purchase path sets a pair of action and prompt instead of
                    // calling onAction.
                    when(group){
                        "Покраска"->item{TuningPaintPanel(s,ready,onAction){confirmation=it to "Применить цвет за ${ClientTuningProtocol.servicePrice(s)} ₽?"}}
                        "Геометрия"->item{TuningWheelPanel(s,ready,onAction){confirmation=it to "Сохранить регулировку за ${ClientTuningProtocol.servicePrice(s)} ₽?"}}
                        "Винил"->item{Text("Стандартное покрытие кузова",color=Color.LightGray,fontSize=13.sp);Button({confirmation=TuningAction.RemoveVinyl to "Убрать винил за ${ClientTuningProtocol.servicePrice(s)} ₽?"},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-vinyl-remove"),ready&&s.money>=ClientTuningProtocol.servicePrice(s)){Text("Убрать винил")}}
                        "Ремонт"->item{Text("Полный ремонт автомобиля",color=Color.LightGray,fontSize=13.sp);Text("${ClientTuningProtocol.servicePrice(s)} ₽",color=Color.White);Button({confirmation=TuningAction.Repair to "Отремонтировать автомобиль за ${ClientTuningProtocol.servicePrice(s)} ₽?"},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-repair"),ready&&s.money>=ClientTuningProtocol.servicePrice(s)){Text("Отремонтировать")}}
                        // Each offer is drawn by its card: buy (confirmed first) for status 0,
                        // install and remove for bought or installed parts.
                        else->items(offers.filter{it.group==group},key={it.part.id}){offer->
                            Visual03Panel("tuning_bg_black_button_back",Modifier.fillMaxWidth()){Visual03TuningPanelContent(offer.part.id in s.confirmedPurchases,offer.part,offer,ready,s,onAction,confirmationState)(this)}
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
        // The thin bar is shown only while a request is in flight, which matches the time when
        // ready is false.
        if(s.pending!=null)LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp),color=Color(0xFFED304B))
        // Any state message is shown below the layout, cut to two lines.
        s.message?.let{Text(it,Modifier.fillMaxWidth().background(Color(0xDD141414)).padding(5.dp).testTag("donor-error"),color=Color(0xFFFFD4D4),fontSize=11.sp,maxLines=2)}
    }
    }
    // The dialog is drawn outside the layout box so it sits on top of it. Cancel clears the
    // pending pair. Accept clears it first and then sends the stored action, so the dialog closes
    // before the state reacts.
    confirmation?.let{(action,text)->DonorConfirmation("Подтверждение",text,ready,{confirmation=null},{confirmation=null;onAction(action)})}
}

/**
 * Finds a drawable by its name at runtime. The lookup is remembered per name, and when no such
 * drawable exists (id 0) an empty Spacer with the same modifier keeps the layout size.
 */
@Composable
internal fun TuningIcon(name: String,modifier: Modifier){
    val context=LocalContext.current
    val id=remember(name){context.resources.getIdentifier(name,"drawable",context.packageName)}
    if(id!=0)Image(painterResource(id),null,modifier)else Spacer(modifier)
}

/**
 * Edits an RGBA colour for one paint target and sends it as a Paint action, as a preview directly
 * or as a purchase through onBuy. The RGB channels hold the truth, HSV is derived from them, and
 * hue and saturation are kept apart so they survive grey colours. The panel is only reachable when
 * paintSelectors is non-empty, which keeps selectors.keys.first() from throwing.
 */
@Composable
private fun TuningPaintPanel(s:TuningState,ready:Boolean,onAction:(TuningAction)->Unit,onBuy:(TuningAction)->Unit){
    val selectors=ClientTuningProtocol.paintSelectors(s)
    var selector by rememberSaveable(s.window){mutableIntStateOf(selectors.keys.first())}
    // Every channel is a float from 0 to 255 and starts as opaque white.
    var r by rememberSaveable{mutableFloatStateOf(255f)};var g by rememberSaveable{mutableFloatStateOf(255f)};var b by rememberSaveable{mutableFloatStateOf(255f)};var a by rememberSaveable{mutableFloatStateOf(255f)}
    var hue by rememberSaveable{mutableFloatStateOf(0f)};var saturation by rememberSaveable{mutableFloatStateOf(0f)}
    // The HSV value is derived from the rounded RGB, so hsv[2] runs from 0 to 1 and follows the
    // channel sliders.
    val hsv=remember(r,g,b){FloatArray(3).also{android.graphics.Color.RGBToHSV(r.roundToInt(),g.roundToInt(),b.roundToInt(),it)}}
    // Keep hue/saturation when the colour is black or grey, where RGB carries no hue
    LaunchedEffect(r,g,b){if(hsv[2]>0f){if(hsv[1]>0f){hue=hsv[0];saturation=hsv[1]}}}
    // Hue and saturation are stored as given before the conversion, so a black or grey choice
    // keeps them. Alpha is left unchanged. For example, h=0, sat=1, value=1 gives r=255, g=0, b=0.
    fun setHsv(h:Float,sat:Float,value:Float){hue=h;saturation=sat;val c=android.graphics.Color.HSVToColor(floatArrayOf(h,sat,value));r=android.graphics.Color.red(c).toFloat();g=android.graphics.Color.green(c).toFloat();b=android.graphics.Color.blue(c).toFloat()}
    // Indexes 0 to 3 match the order of the R, G, B and A sliders below, and any other index is
    // ignored.
    fun setChannel(channel:Int,v:Float){when(channel){0->r=v;1->g=v;2->b=v;3->a=v}}
    // The float channels are rounded only when the action is built. The preview flag separates a
    // try-on from a paid apply.
    fun request(preview:Boolean)=TuningAction.Paint(selector,r.roundToInt(),g.roundToInt(),b.roundToInt(),a.roundToInt(),preview)
    Column(verticalArrangement=Arrangement.spacedBy(4.dp)){
        Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){
            Text(selectors[selector].orEmpty(),Modifier.weight(1f),color=Color.White,fontSize=13.sp)
            // Moves to the next paint target and wraps around. With three keys, index 2 gives
            // (2+1)%3=0. A selector that is not in the map has indexOf -1 and so goes to the first
            // key.
            TextButton(onClick={val ids=selectors.keys.toList();selector=ids[(ids.indexOf(selector)+1)%ids.size]},enabled=ready,modifier=Modifier.heightIn(min=48.dp).testTag("tuning-paint-target")){Text("Цель")}
        }
        // The picker changes hue and saturation while keeping the current value, and the value
        // control keeps hue and saturation.
        if(LocalGui106.current)Tuning106ColorControls(hue,saturation,hsv[2],Color(r/255f,g/255f,b/255f,a/255f),ready,{h,sat->setHsv(h,sat,hsv[2])},{v->setHsv(hue,saturation,v)})
        else Box(Modifier.fillMaxWidth().height(24.dp).background(Color(r/255f,g/255f,b/255f,a/255f),RoundedCornerShape(4.dp)))
        listOf("R","G","B","A").forEachIndexed{i,name->val value=listOf(r,g,b,a)[i];Text("$name ${value.roundToInt()}",color=Color.LightGray,fontSize=11.sp);Slider(value,{setChannel(i,it)},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-rgba-$i"),enabled=ready,valueRange=0f..255f)}
        if(LocalGui106.current){
            Visual03Button("Предпросмотр",{onAction(request(true))},Modifier.fillMaxWidth().testTag("tuning-paint-preview"),ready,background="tuning_bg_black_button_back")
            // Apply goes through onBuy, so it opens the confirmation, and it is enabled only when
            // the money covers servicePrice.
            Visual03Button("Применить · ${ClientTuningProtocol.servicePrice(s)} ₽",{onBuy(request(false))},Modifier.fillMaxWidth().testTag("tuning-paint-buy"),ready&&s.money>=ClientTuningProtocol.servicePrice(s),background="tuning_bg_button_back")
        }else{
            OutlinedButton({onAction(request(true))},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-paint-preview"),enabled=ready){Text("Предпросмотр")}
            Button({onBuy(request(false))},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-paint-buy"),enabled=ready&&s.money>=ClientTuningProtocol.servicePrice(s)){Text("Применить · ${ClientTuningProtocol.servicePrice(s)} ₽",fontSize=12.sp)}
        }
    }
}

@Composable
private fun TuningWheelPanel(s:TuningState,ready:Boolean,onAction:(TuningAction)->Unit,onBuy:(TuningAction)->Unit){
    // The value is saved per selector, so choosing another wheel setting starts it at 0. The
    // default of 22 must be a key of wheelLimits, because getValue throws for a missing key.
    var selector by rememberSaveable{mutableIntStateOf(22)};var value by rememberSaveable(selector){mutableFloatStateOf(0f)}
    val limit=ClientTuningProtocol.wheelLimits.getValue(selector)
    Column(verticalArrangement=Arrangement.spacedBy(8.dp)){
        ClientTuningProtocol.wheelNames.forEach{(id,name)->OutlinedButton({selector=id},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-wheel-$id"),enabled=ready){Text(name)}}
        // The range is symmetric around zero. A limit of 10 allows -10 to 10, and the value is
        // rounded when sent.
        Text("Значение: ${value.roundToInt()}",color=Color.White);Slider(value,{value=it},Modifier.fillMaxWidth().heightIn(min=48.dp),enabled=ready,valueRange=-limit.toFloat()..limit.toFloat())
        OutlinedButton({onAction(TuningAction.Wheel(selector,value.roundToInt(),true))},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-wheel-preview"),enabled=ready){Text("Предпросмотр")}
        // The paid Wheel action is built without the preview argument and is sent through onBuy
        // for confirmation.
        Button({onBuy(TuningAction.Wheel(selector,value.roundToInt()))},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("tuning-wheel-buy"),enabled=ready&&s.money>=ClientTuningProtocol.servicePrice(s)){Text("Применить · ${ClientTuningProtocol.servicePrice(s)} ₽",fontSize=12.sp)}
    }
}
