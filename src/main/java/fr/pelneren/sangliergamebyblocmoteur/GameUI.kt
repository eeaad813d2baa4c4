/*
 * Builds the Compose interface of a tap game: a switch between a start menu and the play screen,
 * with a game-over dialog over the play screen. GarageGameApp owns the menu flag and one
 * GameViewModel. It hands that view model to GameScreen, which draws the boars on every frame and
 * sends taps back through onTapSanglier. HudOverlay shows the score, level, lives and message from
 * the same game state. Boar positions live in a logical 1000 by 1500 space that both drawing and
 * hit-testing scale to the canvas size, and a boar's depth along y sets its size and opacity.
 */
package fr.pelneren.sangliergamebyblocmoteur

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Shared palette for the menu, HUD and dialog; HealthGreen also fills the boar health bars.
 */
val CarbonBlack = Color(0xFF1A1A1A)
val RacingRed = Color(0xFFD32F2F)
val MechanicalYellow = Color(0xFFFFD600)
val HealthGreen = Color(0xFF4CAF50)

@Composable
fun GarageGameApp() {
    // viewModel() returns the same instance across recompositions for the current owner, so game
    // state survives switching between the menu and the game.
    val viewModel: GameViewModel = viewModel()
    // The menu flag lives in composition, not in the view model, so the start button must both
    // hide the menu and call startGame inside one click.
    var showMenu by remember { mutableStateOf(true) }
    
    val state = viewModel.gameState
    // Starts at 0 until the flow emits, so the menu can briefly show a zero best score.
    val highScore by viewModel.highScoreFlow.collectAsState(initial = 0)

    Box(modifier = Modifier.fillMaxSize().background(CarbonBlack), contentAlignment = Alignment.TopStart) {
        if (showMenu) {
            MainMenu(
                highScore = highScore,
                onStartGame = { 
                    showMenu = false
                    viewModel.startGame()
                }
            )
        } else {
            GameScreen(viewModel)
            // The dialog is layered over the game screen, which stays drawn beneath it. Restart
            // calls startGame and leaves showMenu alone. The menu button only flips showMenu, and
            // the game is restarted later by the menu's start button.
            if (state.isGameOver) {
                GameOverDialog(
                    score = state.score,
                    onRestart = { viewModel.startGame() },
                    onMenu = { showMenu = true }
                )
            }
        }
    }
}

@Composable
fun MainMenu(highScore: Int, onStartGame: () -> Unit) {
    val context = LocalContext.current
    // The background drawable is stretched to the full box, ignoring its aspect ratio.
    val bgImage = ImageBitmap.imageResource(id = R.drawable.fond)
    
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Every size choice below uses this single 600dp breakpoint. For example, a 400dp-wide
        // phone gets a 42sp title, a 16sp byline and a 260 by 60 dp start button, while a 700dp
        // tablet gets 64sp, 22sp and 350 by 75 dp.
        val maxWidth = maxWidth
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawImage(bgImage, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
        }
        
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Main Title
            Card(
                modifier = Modifier.padding(bottom = 16.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.75f)),
                elevation = CardDefaults.cardElevation(8.dp)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The brush replaces a solid text color, so the title fades from red through
                    // yellow to black, top to bottom, and the drop shadow keeps it readable over
                    // the background.
                    val titleStyle = MaterialTheme.typography.displayLarge.copy(
                        brush = Brush.verticalGradient(listOf(RacingRed, MechanicalYellow, Color.Black)),
                        shadow = Shadow(color = Color.Black, offset = Offset(3f, 3f), blurRadius = 6f)
                    )
                    Text(
                        "LE SANGLIER !",
                        fontSize = if (maxWidth < 600.dp) 42.sp else 64.sp,
                        fontWeight = FontWeight.Black,
                        style = titleStyle
                    )
                    Spacer(Modifier.height(4.dp))
                    // Three spans give each word its own color inside a single Text.
                    val authorText = buildAnnotatedString {
                        withStyle(style = SpanStyle(color = Color.White)) { append("by ") }
                        withStyle(style = SpanStyle(color = MechanicalYellow)) { append("Demo ") }
                        withStyle(style = SpanStyle(color = RacingRed)) { append("Studio") }
                    }
                    Text(
                        authorText,
                        fontSize = if (maxWidth < 600.dp) 16.sp else 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
            
            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.85f)),
                border = BorderStroke(1.dp, MechanicalYellow.copy(alpha = 0.5f))
            ) {
                Text(
                    "MEILLEUR SCORE : $highScore",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = if (maxWidth < 600.dp) 18.sp else 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            
            Spacer(Modifier.height(24.dp))
            
            Button(
                onClick = onStartGame,
                modifier = Modifier.width(if(maxWidth < 600.dp) 260.dp else 350.dp).height(if(maxWidth < 600.dp) 60.dp else 75.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = RacingRed, contentColor = Color.White),
                elevation = ButtonDefaults.buttonElevation(12.dp),
                border = BorderStroke(2.dp, Color.White.copy(alpha = 0.8f))
            ) {
                Text("LANCER LE JEU", fontSize = if (maxWidth < 600.dp) 18.sp else 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            }
            
            Spacer(Modifier.height(20.dp))
            
            TextButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID"))
                    context.startActivity(intent)
                },
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.textButtonColors(containerColor = Color.Black.copy(alpha = 0.6f))
            ) {
                // The icon has no content description, so only the label text names this button
                // for accessibility.
                Icon(Icons.Default.Favorite, contentDescription = null, tint = Color.Cyan, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                Text("FAIRE UN DON", color = Color.Cyan, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun GameScreen(viewModel: GameViewModel) {
    val state = viewModel.gameState
    val sangliers = viewModel.sangliers
    
    val bgImage = ImageBitmap.imageResource(id = R.drawable.fond)
    val wrenchImage = ImageBitmap.imageResource(id = R.drawable.cle)
    val boarBossImage = ImageBitmap.imageResource(id = R.drawable.boss)
    
    // A single remembered Paint is reused for every non-boss boar. Its size and alpha are
    // overwritten for each boar just before drawText, and CENTER alignment makes drawX the
    // horizontal middle of the emoji.
    val textPaint = remember { Paint().apply { textAlign = Paint.Align.CENTER } }
    // Incremented on every tap, but the animation reads only its parity: odd counts swing the
    // wrench to -25 degrees and even counts spring it back to 0.
    var wrenchAnimTrigger by remember { mutableStateOf(0) }
    val wrenchRotation by animateFloatAsState(
        targetValue = if (wrenchAnimTrigger % 2 == 1) -25f else 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "wrench"
    )

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // pointerInput keyed on Unit installs this detector once. Inside it, size is
                    // the input node's pixel size, which matches the canvas because both fill the
                    // box.
                    detectTapGestures { offset ->
                        wrenchAnimTrigger++
                        val target = sangliers.lastOrNull { s ->
                            val scale = 0.2f + ((s.y - 450f) / 1050f) * 2.8f
                            val radius = (if (s.isBoss) 120f else 60f) * scale
                            val dx = offset.x - s.x * (size.width / 1000f)
                            val dy = offset.y - s.y * (size.height / 1500f)
                            // Comparing squared distances avoids a square root. The factor 3.5
                            // widens the touch radius to about 1.87 times the base radius, so a
                            // normal boar at scale 1.6 (radius 96) accepts taps within roughly 180
                            // px of its center.
                            dx * dx + dy * dy < (radius * radius) * 3.5f
                        }
                        // A tap that misses every boar still swings the wrench but never reaches
                        // the game logic.
                        target?.let { viewModel.onTapSanglier(it.id) }
                    }
                }
        ) {
            val w = size.width
            val h = size.height
            
            drawImage(bgImage, dstSize = IntSize(w.toInt(), h.toInt()))

            sangliers.forEach { s ->
                val scaleBase = 0.2f + ((s.y - 450f) / 1050f) * 2.8f
                val alpha = (0.4f + ((s.y - 450f) / 1050f) * 0.6f).coerceAtMost(1f)
                // Logical coordinates map linearly onto the canvas: x is divided by 1000 and y by
                // 1500, then multiplied by the canvas width and height.
                val drawX = s.x * (w / 1000f)
                val drawY = s.y * (h / 1500f)
                
                if (s.isBoss) {
                    val bossSize = 200f * scaleBase
                    // Translating by half the boss size puts the image's center on the boar's
                    // position. Inside the same transform, the hit flash circle uses local
                    // coordinates, so its center is half the size on each axis.
                    withTransform({
                        translate(left = drawX - bossSize / 2, top = drawY - bossSize / 2)
                    }) {
                        drawImage(boarBossImage, dstSize = IntSize(bossSize.toInt(), bossSize.toInt()), alpha = alpha)
                        if (s.isHit) {
                            drawCircle(Color.White.copy(alpha = 0.5f), radius = bossSize / 2, center = Offset(bossSize / 2, bossSize / 2))
                        }
                    }
                } else {
                    textPaint.textSize = 100f * scaleBase
                    textPaint.alpha = (alpha * 255).toInt()
                    // Text is drawn through the platform canvas so the emoji glyphs render. drawY
                    // is the text baseline, so the glyph sits above the point rather than centered
                    // on it.
                    drawContext.canvas.nativeCanvas.drawText(if (s.isHit) "💥" else "🐗", drawX, drawY, textPaint)
                }

                // Regular boars show a health bar only once damaged; bosses always show one.
                if (s.health < s.maxHealth || s.isBoss) {
                    val barW = (if (s.isBoss) 150f else 80f) * scaleBase
                    val barH = 8f * scaleBase
                    // The bar sits above the sprite, at a distance that grows with the depth
                    // scale.
                    val barY = drawY - (if (s.isBoss) 120f else 70f) * scaleBase
                    
                    drawRoundRect(
                        color = Color.Red.copy(alpha = alpha * 0.5f),
                        topLeft = Offset(drawX - barW / 2, barY),
                        size = Size(barW, barH),
                        cornerRadius = CornerRadius(4f, 4f)
                    )
                    // The green bar is drawn over the red one at the health fraction of its width;
                    // for example, 1 health out of 3 fills a third.
                    val hPercent = s.health.toFloat() / s.maxHealth
                    drawRoundRect(
                        color = HealthGreen.copy(alpha = alpha),
                        topLeft = Offset(drawX - barW / 2, barY),
                        size = Size(barW * hPercent, barH),
                        cornerRadius = CornerRadius(4f, 4f)
                    )
                }
            }
            
            // The wrench keeps a fixed 400 px size whatever the canvas size, centered at 85% of
            // the width and height.
            val wrenchSize = 400
            withTransform({
                translate(left = w * 0.85f, top = h * 0.85f)
                // The pivot is the translated origin, which is the wrench image's center because
                // the image is offset by minus half its size.
                rotate(degrees = wrenchRotation, pivot = Offset.Zero)
            }) {
                drawImage(wrenchImage, dstOffset = IntOffset(-wrenchSize / 2, -wrenchSize / 2), dstSize = IntSize(wrenchSize, wrenchSize))
            }
        }
        // Composed after the canvas, so the HUD draws on top of it.
        HudOverlay(state)
    }
}

/**
 * Reads only from the given state. The weighted Spacer pushes the message box to the bottom, while
 * the score and lives cards stay in the top corners.
 */
@Composable
fun HudOverlay(state: GameState) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.7f))
            ) {
                Column(
                    Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text("SCORE: ${state.score}", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("NIVEAU: ${state.level}", color = MechanicalYellow, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            
            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.7f))
            ) {
                Column(
                    Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Top
                ) {
                    // One heart is shown per remaining life, so the row grows with the count.
                    Text("VIES: " + "❤️".repeat(state.lives), color = RacingRed, fontSize = 22.sp)
                    Text("SANGLIERS: ${state.boarsRepelled}", color = Color.LightGray, fontSize = 14.sp)
                }
            }
        }
        
        Spacer(modifier = Modifier.weight(1f))
        
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(8.dp))
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = state.message,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/**
 * onDismissRequest does nothing, so back presses and outside taps leave the dialog open; only its
 * two buttons move on.
 */
@Composable
fun GameOverDialog(score: Int, onRestart: () -> Unit, onMenu: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { Button(onClick = onRestart, colors = ButtonDefaults.buttonColors(containerColor = RacingRed)) { Text("RECOMMENCER") } },
        dismissButton = { TextButton(onClick = onMenu) { Text("MENU PRINCIPAL") } },
        title = { Text("LE SANGLIER A ZOMBIE !") },
        text = { Text("Votre score : $score\n\nLes sangliers ont eu raison de votre mécanique.", fontSize = 18.sp) },
        containerColor = CarbonBlack,
        titleContentColor = RacingRed,
        textContentColor = Color.White
    )
}
