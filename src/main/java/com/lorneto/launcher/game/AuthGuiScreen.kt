/*
 * Renders the login and registration flow as a Compose screen driven by AuthGuiState. The stage
 * picks which form appears, and each submit builds a JSONObject through ClientAuthProtocol and
 * hands it to onSend. The screen never changes the stage itself. Typed values live in remembered
 * state, keyed so that a stage change clears the password fields while email, invite and
 * auto-login persist for the same nickname. While state.pending is set, every control is disabled
 * and a 15-second timer reports the current revision to onTimeout.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.AuthGuiState
import com.lorneto.launcher.core.game.AuthStage
import com.lorneto.launcher.core.game.ClientAuthProtocol
import com.lorneto.launcher.core.game.ClientTabProtocol
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.core.theme.YankyzzRed
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * state supplies stage, pending, message, revision, male and hasMail. onMale only reports a sex
 * toggle, and onTimeout receives the revision that was pending when the wait expired.
 */
@Composable
fun AuthGuiScreen(
 state: AuthGuiState,
 nickname: String,
 onSend: (JSONObject, Boolean) -> Unit,
 onMale: (Boolean) -> Unit,
 onTimeout: (Int) -> Unit,
 playerId: Int? = null
) {
 // Keyed on stage and nickname, so moving from LOGIN to NEW_PASSWORD, for example, starts with an
 // empty field.
 val password = remember(state.stage, nickname) { mutableStateOf("") }
 val repeated = remember(state.stage, nickname) { mutableStateOf("") }
 // Email, invite and the auto-login flag are keyed only on nickname, so they survive stage changes
 // and reset only for a different player.
 val email = remember(nickname) { mutableStateOf("") }
 val invite = remember(nickname) { mutableStateOf("") }
 val auto = remember(nickname) { mutableStateOf(false) }
 // Reset to the first skin whenever the stage or sex changes, because the list below switches
 // between the male and female sets.
 val skinIndex = remember(state.stage,state.male){mutableIntStateOf(0)}
 val skins=if(state.male)ClientAuthProtocol.maleSkins else ClientAuthProtocol.femaleSkins
 // Each new stage scrolls the form back to the top so that its first field is visible.
 val formScroll = rememberScrollState(0); androidx.compose.runtime.LaunchedEffect(state.stage){formScroll.scrollTo(0)}
 val focus=LocalFocusManager.current; val keyboard=LocalSoftwareKeyboardController.current
 // Every submit dismisses focus and the keyboard before sending. Like the skin previews, it always
 // passes false as the second onSend argument.
 fun submit(packet:JSONObject){focus.clearFocus();keyboard?.hide();onSend(packet,false)}
 // Keyed on pending and revision, so clearing pending or bumping the revision cancels the running
 // wait. Only a request still pending after 15 000 ms reaches onTimeout.
 LaunchedEffect(state.pending,state.revision){if(state.pending){delay(15_000);onTimeout(state.revision)}}
 // Remembers the last stage seen, so the first composition does nothing and only a real stage
 // change hides the keyboard.
 val authStage=remember{mutableStateOf(state.stage)};LaunchedEffect(state.stage){if(authStage.value!=state.stage){focus.clearFocus();keyboard?.hide();authStage.value=state.stage}}
 // The when has no else, so every AuthStage value must map to a heading here.
 val title=when(state.stage){AuthStage.PASSWORD->"Регистрация";AuthStage.LOGIN->"Авторизация";AuthStage.INVITE->"Пригласил друг?";AuthStage.SEX->"Выберите пол";AuthStage.SKIN->"Выберите персонажа";AuthStage.NEW_PASSWORD->"Новый пароль";AuthStage.PIN->"Пин-код";AuthStage.AUTHENTICATOR->"Код аутентификатора";AuthStage.RECOVERY_CODE->"Код восстановления"}
 // The SKIN stage gets its own full-screen overlay, without the backdrop or the shared form
 // column.
 if(state.stage==AuthStage.SKIN)Box(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)){
  // Unlike the form header, this shows any non-null playerId without range checking.
  Column(Modifier.align(Alignment.TopStart).widthIn(max=420.dp)){Text(title,color=Snow,fontSize=24.sp,fontWeight=FontWeight.Bold,maxLines=1);Text(nickname+(playerId?.let{" [$it]"}.orEmpty()),color=Snow,fontSize=16.sp,maxLines=1)}
  Column(Modifier.align(Alignment.BottomCenter).widthIn(max=440.dp).fillMaxWidth(),horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.spacedBy(4.dp)){
   // The counter is 1-based, so index 0 of 5 skins reads 1 / 5.
   state.message?.let{Text(it,color=YankyzzRed,fontSize=12.sp,maxLines=2)};Text("Персонаж ${skinIndex.intValue+1} / ${skins.size}",color=Snow,fontSize=13.sp)
   // Both arrows wrap around. With 3 skins, previous from index 0 gives (0-1+3)%3=2, and next from
   // 2 gives 0. The index is updated before previewSkin reads it, so the preview packet names the
   // newly selected skin.
   Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){IconButton(onClick={skinIndex.intValue=(skinIndex.intValue-1+skins.size)%skins.size;onSend(ClientAuthProtocol.previewSkin(skins[skinIndex.intValue]),false)},modifier=Modifier.size(48.dp).background(Color(0xB8202530),RoundedCornerShape(10.dp)),enabled=!state.pending,content=previousCharacterIcon);AuthButton("НАЧАТЬ ИГРУ",!state.pending,Modifier.weight(1f)){submit(ClientAuthProtocol.chooseSkin(skins[skinIndex.intValue]))};IconButton(onClick={skinIndex.intValue=(skinIndex.intValue+1)%skins.size;onSend(ClientAuthProtocol.previewSkin(skins[skinIndex.intValue]),false)},modifier=Modifier.size(48.dp).background(Color(0xB8202530),RoundedCornerShape(10.dp)),enabled=!state.pending,content=nextCharacterIcon)}
  }}
 else Box(Modifier.fillMaxSize()){
 AuthAutumnBackdrop()
 // Inside safe-content and IME padding, maxHeight shrinks when the keyboard opens, which can flip
 // the layout into compact mode.
 BoxWithConstraints(Modifier.fillMaxSize().safeContentPadding().imePadding()){
  // Compact applies below 240dp of height. For an 800×400dp area, side is 800×0.05=40dp and width
  // is 272dp, raised to the 280dp minimum. In compact mode at 600dp wide, side is 8dp and width is
  // 584dp.
  val compact=maxHeight<240.dp;val side=if(compact)8.dp else (maxWidth*.05f).coerceIn(16.dp,64.dp);val width=if(compact)maxWidth-side*2 else (maxWidth*.34f).coerceIn(280.dp,520.dp)
  // LOGIN lifts the form by 10% of the height, so 40dp at 400dp. The height cap of maxHeight−16dp
  // is clamped at zero so the column scrolls instead of overflowing.
  Column(Modifier.align(Alignment.BottomStart).padding(start=side,end=8.dp,bottom=if(compact)8.dp else if(state.stage==AuthStage.LOGIN)maxHeight*.10f else 12.dp).width(width).heightIn(max=(maxHeight-16.dp).coerceAtLeast(0.dp)).verticalScroll(formScroll),verticalArrangement=Arrangement.spacedBy(if(compact)2.dp else 4.dp),horizontalAlignment=Alignment.Start){
  // The header is dropped in compact mode. The id is shown only when it lies in 0 until
  // MAX_PLAYERS.
  if(!compact){Text(if(state.stage==AuthStage.LOGIN)"С возвращением," else title,color=Color(0xFFD6D4CC),fontSize=13.sp,fontStyle=FontStyle.Italic);Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp)){Icon(Icons.Outlined.Person,null,Modifier.size(22.dp),tint=Snow);Text(nickname+(playerId?.takeIf{it in 0 until ClientTabProtocol.MAX_PLAYERS}?.let{" [$it]"}.orEmpty()),color=Snow,fontSize=22.sp,fontWeight=FontWeight.Medium,maxLines=1,overflow=TextOverflow.Ellipsis)};if(state.stage==AuthStage.LOGIN)Spacer(Modifier.height(8.dp))}
  when(state.stage){
   // Registering requires a password accepted by validPassword, a matching repeat and a trimmed
   // email encodable in the protocol charset. The email is trimmed again when sent.
   AuthStage.PASSWORD->{AuthInputs(compact){ReferenceAuthInput(email.value,{email.value=it},"Почта (необязательно)",limit=64,next=true,enabled=!state.pending);ReferenceAuthInput(password.value,{password.value=it},"Пароль: 6–16 символов",true,16,"Создайте пароль",true,!state.pending);ReferenceAuthInput(repeated.value,{repeated.value=it},"Повторите пароль",true,16,enabled=!state.pending)};AuthReferenceStatus(state);AuthButton("ЗАРЕГИСТРИРОВАТЬСЯ",!state.pending&&ClientAuthProtocol.validPassword(password.value)&&password.value==repeated.value&&ClientAuthProtocol.charset.newEncoder().canEncode(email.value.trim())){submit(ClientAuthProtocol.registration(email.value.trim(),password.value))}}
   AuthStage.LOGIN->{ReferenceAuthInput(password.value,{password.value=it},"Пароль",true,16,"Введите пароль",enabled=!state.pending)
    // The auto-login row exists only in non-compact mode, so in compact mode auto keeps its last
    // value. The recovery request appears only when state.hasMail is set.
    if(!compact)Row(Modifier.fillMaxWidth().heightIn(min=48.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){Row(Modifier.weight(1f).toggleable(auto.value,enabled=!state.pending,role=Role.Checkbox){auto.value=it}.heightIn(min=48.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){Checkbox(checked=auto.value,onCheckedChange=null,Modifier.size(30.dp),enabled=!state.pending,colors=CheckboxDefaults.colors(Color(0xFFD3AA50),Color(0xFFB2B0A8)));Text("Автовход",color=Color(0xFFD6D4CC),fontSize=11.sp)};if(state.hasMail)TextButton(onClick={submit(ClientAuthProtocol.requestRecovery())},modifier=Modifier.heightIn(min=48.dp),enabled=!state.pending,contentPadding=PaddingValues(horizontal=4.dp),content=forgotPasswordText)}
    // The auto flag chosen above travels inside the login packet.
    AuthReferenceStatus(state);AuthButton("ВОЙТИ В ИГРУ",!state.pending&&ClientAuthProtocol.validPassword(password.value)){submit(ClientAuthProtocol.login(password.value,auto.value))}}
   // Skip sends the invite packet without a nickname, and Continue sends the trimmed input. Both
   // buttons are enabled whatever was typed.
   AuthStage.INVITE->{ReferenceAuthInput(invite.value,{invite.value=it},"Ник друга: Name_Surname",limit=24,enabled=!state.pending);AuthReferenceStatus(state);Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top){AuthButton("ПРОПУСТИТЬ",!state.pending,Modifier.weight(1f)){submit(ClientAuthProtocol.invite(""))};AuthButton("ПРОДОЛЖИТЬ",!state.pending,Modifier.weight(1f)){submit(ClientAuthProtocol.invite(invite.value.trim()))}}}
   // Tapping an image only calls onMale. The sex packet is sent on Continue with whatever
   // state.male then holds. The row is capped at 170dp and may shrink via a non-filling weight.
   AuthStage.SEX->{Row(Modifier.fillMaxWidth().heightIn(max=170.dp).weight(1f,false),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){Image(painterResource(if(state.male)R.drawable.client_img_male_active else R.drawable.client_img_male_inactive),"Мужской",Modifier.weight(1f).fillMaxHeight().clickable(enabled=!state.pending){onMale(true)},contentScale=ContentScale.Fit);Image(painterResource(if(!state.male)R.drawable.client_img_female_active else R.drawable.client_img_female_inactive),"Женский",Modifier.weight(1f).fillMaxHeight().clickable(enabled=!state.pending){onMale(false)},contentScale=ContentScale.Fit)};AuthReferenceStatus(state);AuthButton("ПРОДОЛЖИТЬ",!state.pending){submit(ClientAuthProtocol.sex(state.male))}}
   // SKIN is drawn by the overlay above, so it adds nothing here. The next branch handles
   // NEW_PASSWORD, PIN, AUTHENTICATOR and RECOVERY_CODE. NEW_PASSWORD needs a valid, matching
   // password of up to 16 characters. The other stages accept up to 32 characters that are
   // non-blank, charset-encodable and free of ISO control characters. All of them are sent through
   // recovery together with the current stage.
   AuthStage.SKIN->Unit
   else->{AuthInputs(compact){ReferenceAuthInput(password.value,{password.value=it},if(state.stage==AuthStage.NEW_PASSWORD)"Новый пароль" else title,next=state.stage==AuthStage.NEW_PASSWORD,secret=true,limit=if(state.stage==AuthStage.NEW_PASSWORD)16 else 32,enabled=!state.pending);if(state.stage==AuthStage.NEW_PASSWORD)ReferenceAuthInput(repeated.value,{repeated.value=it},"Повторите пароль",secret=true,limit=16,enabled=!state.pending)};AuthReferenceStatus(state);AuthButton("ПОДТВЕРДИТЬ",!state.pending&&if(state.stage==AuthStage.NEW_PASSWORD)ClientAuthProtocol.validPassword(password.value)&&password.value==repeated.value else password.value.isNotBlank()&&ClientAuthProtocol.charset.newEncoder().canEncode(password.value)&&password.value.none(Character::isISOControl)){submit(ClientAuthProtocol.recovery(password.value,state.stage))}}
  }
  }
 }
}}

/**
 * A server message takes precedence and is tinted as an error. Otherwise a waiting line shows
 * while pending, and nothing shows when neither applies. The polite live region lets screen
 * readers announce each change.
 */
@Composable private fun AuthReferenceStatus(state:AuthGuiState){val t=state.message?:if(state.pending)"Ожидаем ответ сервера…"else null;if(t!=null)Text(t,Modifier.semantics{liveRegion=LiveRegionMode.Polite},if(state.message!=null)Color(0xFFFFB3A5) else Color(0xFFD6D4CC),fontSize=12.sp)}
// Lays the inputs out side by side in equal-width cells when horizontal, otherwise stacks them full width.
@Composable private fun AuthInputs(horizontal:Boolean,content:@Composable ()->Unit){val policy=remember(horizontal){MeasurePolicy{measurables,constraints->if(measurables.isEmpty())return@MeasurePolicy layout(constraints.minWidth,constraints.minHeight){};val gap=6.dp.roundToPx();val cell=if(horizontal)((constraints.maxWidth-(measurables.size-1)*gap).coerceAtLeast(0)/measurables.size) else constraints.maxWidth;val childConstraints=constraints.copy(minWidth=cell,maxWidth=cell,minHeight=0);val placeables=measurables.map{it.measure(childConstraints)};val height=if(horizontal)placeables.maxOf{it.height} else placeables.sumOf{it.height}+(placeables.size-1)*gap;layout(constraints.maxWidth,height.coerceIn(constraints.minHeight,constraints.maxHeight)){var offset=0;placeables.forEach{placeable->if(horizontal)placeable.placeRelative(offset,0)else placeable.placeRelative(0,offset);offset+=(if(horizontal)placeable.width else placeable.height)+gap}}}};Layout(content=content,modifier=Modifier.fillMaxWidth(),measurePolicy=policy)}
/**
 * The caller's modifier comes first, so a weight(1f) from a Row still splits the width before
 * fillMaxWidth. The minimum height is 48dp.
 */
@Composable private fun AuthButton(label:String,enabled:Boolean,modifier:Modifier=Modifier,onClick:()->Unit)=Button(onClick,Modifier.then(modifier).fillMaxWidth().heightIn(min=48.dp),enabled=enabled,shape=RoundedCornerShape(1.dp),colors=ButtonDefaults.buttonColors(Color(0xB8917843),Snow,Color(0x556C6A61),Color(0xFFA7A59C)),contentPadding=PaddingValues(horizontal=6.dp,vertical=8.dp)){Text(label,fontSize=14.sp,fontWeight=FontWeight.SemiBold,maxLines=1,overflow=TextOverflow.Ellipsis)}
