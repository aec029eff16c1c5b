package us.evnovik.lisa.endpoint.app.brain

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.NearBlack

/**
 * Friend sign-in: username and password go to the brain's login; on success the token is saved in
 * OwnerTokenStore and the result handed on. A failed login shows its message and stays here.
 */
@Composable
fun FriendLoginScreen(onLoggedIn: (BrainLoginResult) -> Unit) {
    val context = LocalContext.current
    // Remembered, so recomposition keeps one store; the login reads its baseUrl and the token is
    // saved back to it.
    val tokenStore = remember { OwnerTokenStore(context) }
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NearBlack)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MOTHER LISA", color = Gold, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        Spacer(Modifier.height(16.dp))
        Text("Friend sign-in", color = Color(0xFFE8E8E8), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error row and its spacer appear only while a message is set. Each new attempt clears
        // the message before it runs.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFFF4444), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(24.dp))
        // Disabled while a login runs, so a second tap cannot start another. The username needs a
        // non-blank character, while any non-empty password counts, spaces included.
        Button(
            enabled = !busy && username.isNotBlank() && password.isNotEmpty(),
            onClick = {
                scope.launch {
                    busy = true
                    error = null
                    // Only the username is trimmed; the password goes as typed. Any thrown error
                    // becomes the shown message, with "Login failed" when it has none.
                    runCatching { BrainClient.login(tokenStore.baseUrl, username.trim(), password) }
                        .onSuccess {
                            // Saved before onLoggedIn, so whatever comes next already finds the
                            // token in the store.
                            tokenStore.saveToken(it.token)
                            onLoggedIn(it)
                        }
                        .onFailure { error = it.message ?: "Login failed" }
                    // Reset after both outcomes; after a success this runs only once onLoggedIn
                    // has returned.
                    busy = false
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7B61FF)),
        ) {
            Text(if (busy) "Signing in…" else "Sign in")
        }
    }
}
