/*
 * Runs the account tab as a small state machine: mode picks which form is shown, and each button
 * either switches mode through go or launches a helper such as loginAction, registerAccount or
 * loadOrders. The helpers receive the MutableState holders themselves rather than their values. On
 * first composition the screen asks the repository whether a session exists, fetches the user and
 * can jump to orders, while checking hides every form behind a spinner. One errorMessage line
 * under the form serves every mode, and isSuccessMessage turns it into a green notice.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.prinera.app.data.model.OrdersResponse
import ir.prinera.app.data.repository.AccountRepository
import ir.prinera.app.ui.theme.ParsBoomBackground
import kotlinx.coroutines.launch

/**
 * With openOrdersOnLaunch true and a session found, orders are requested right after the user info
 * is read.
 */
@Composable
fun AccountScreen(openOrdersOnLaunch: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one repository, built from the context, survives recompositions.
    val repository = remember { AccountRepository(context) }
    // Starts as GUEST and stays there when no session is found or the startup fetch fails.
    val mode = remember { mutableStateOf(AccountMode.GUEST) }
    // Stays true until the startup check ends, whatever its outcome, and no form is drawn while it
    // is true.
    val checking = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val isSuccessMessage = remember { mutableStateOf(false) }
    // The email and password holders are shared by the LOGIN, REGISTER and FORGOT_PASSWORD forms,
    // so text typed in one form is still there after switching to another.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Holds the identifier of the question currently shown; registerAccount receives it together
    // with answer.
    val challengeId = remember { mutableStateOf("") }
    val question = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    val userName = remember { mutableStateOf("") }
    val userEmail = remember { mutableStateOf("") }
    // The profile fields are separate from userName and userEmail and are only passed to
    // loadProfile and saveProfileAction.
    val profileFirstName = remember { mutableStateOf("") }
    val profileLastName = remember { mutableStateOf("") }
    val profilePhone = remember { mutableStateOf("") }
    // Null until orders are requested; the ORDERS view treats null the same as an empty list.
    val ordersData = remember { mutableStateOf<OrdersResponse?>(null) }

    // Keyed on Unit, so the check runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        if (repository.checkLogin()) {
            try {
                // A reply without a "user" object gives null here, and readString then yields ""
                // for both name and email instead of throwing.
                val user = repository.getUserInfo().getAsJsonObject("user")
                userName.value = readString(user, "name")
                userEmail.value = readString(user, "email")
                mode.value = AccountMode.LOGGED_IN
                // This runs only after mode is already LOGGED_IN, and only when the launch flag
                // asks for it.
                if (openOrdersOnLaunch) loadOrders(repository, isLoading, errorMessage, ordersData, mode)
            } catch (e: Exception) {
                // On failure mode is left as it was, and the exception message, or a fixed text
                // when there is none, is shown.
                errorMessage.value = e.message ?: "دریافت اطلاعات حساب ناموفق بود."
            }
        }
        // Placed after the try/catch, so the spinner ends on success, on failure and when there is
        // no session.
        checking.value = false
    }

    // Each visit to the register form asks the server for a fresh question.
    LaunchedEffect(mode.value) {
        // The effect restarts on every mode change, but only entering REGISTER fetches; going
        // LOGIN, REGISTER, LOGIN, REGISTER makes two requests, and the old question stays visible
        // until the new one arrives.
        if (mode.value == AccountMode.REGISTER) {
            try {
                val challenge = repository.getChallenge()
                challengeId.value = readString(challenge, "challenge_id")
                question.value = readString(challenge, "question")
            } catch (e: Exception) {
                errorMessage.value = e.message ?: "دریافت سؤال امنیتی ناموفق بود."
            }
        }
    }

    // Clears the message and the success flag before switching, so a notice from one form never
    // shows under the next; typed fields are not cleared.
    fun go(next: AccountMode) {
        errorMessage.value = ""
        isSuccessMessage.value = false
        mode.value = next
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ParsBoomBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("حساب کاربری", color = CartText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        if (checking.value) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = CartGreen) }
        } else when (mode.value) {
            AccountMode.GUEST -> {
                Text("برای پیگیری سفارش‌ها وارد حساب خود شوید", color = CartSecondary)
                // The guest buttons pass busy as false, so they are always enabled.
                AccountButton("ورود", false) { go(AccountMode.LOGIN) }
                AccountButton("ثبت‌نام", false) { go(AccountMode.REGISTER) }
            }
            AccountMode.LOGIN -> {
                FormField("ایمیل", email, KeyboardType.Email)
                FormField("رمز عبور", password, KeyboardType.Password)
                // The button is disabled while isLoading is true, which blocks repeated taps
                // during a request.
                AccountButton("ورود", isLoading.value) {
                    scope.launch { loginAction(repository, isLoading, errorMessage, email, password, userName, userEmail, mode) }
                }
                TextButton(onClick = { go(AccountMode.FORGOT_PASSWORD) }) { Text("فراموشی رمز عبور", color = CartSecondary) }
                TextButton(onClick = { go(AccountMode.REGISTER) }) { Text("حساب ندارید؟ ثبت‌نام", color = CartGreen) }
            }
            AccountMode.REGISTER -> {
                FormField("ایمیل", email, KeyboardType.Email)
                FormField("رمز عبور", password, KeyboardType.Password)
                Text(question.value, color = CartText, modifier = Modifier.padding(vertical = 6.dp))
                FormField("پاسخ سؤال", answer)
                AccountButton("ثبت‌نام", isLoading.value) {
                    scope.launch {
                        registerAccount(repository, isLoading, errorMessage, email, password, challengeId, answer, userName, userEmail, mode)
                    }
                }
                TextButton(onClick = { go(AccountMode.LOGIN) }) { Text("حساب دارید؟ ورود", color = CartGreen) }
            }
            AccountMode.FORGOT_PASSWORD -> {
                FormField("ایمیل", email, KeyboardType.Email)
                AccountButton("ارسال لینک بازیابی", isLoading.value) {
                    scope.launch { requestPasswordReset(repository, isLoading, errorMessage, isSuccessMessage, email) }
                }
                TextButton(onClick = { go(AccountMode.LOGIN) }) { Text("بازگشت", color = CartSecondary) }
            }
            AccountMode.LOGGED_IN -> {
                Text(userName.value, color = CartText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(userEmail.value, color = CartSecondary)
                // All three buttons read the same isLoading, so any running action disables the
                // edit, orders and logout buttons together.
                AccountButton("ویرایش اطلاعات حساب", isLoading.value) {
                    scope.launch {
                        loadProfile(repository, isLoading, errorMessage, profileFirstName, profileLastName, profilePhone, userEmail, mode)
                    }
                }
                AccountButton("سفارش‌های من", isLoading.value) {
                    scope.launch { loadOrders(repository, isLoading, errorMessage, ordersData, mode) }
                }
                AccountButton("خروج از حساب", isLoading.value) {
                    scope.launch { logoutAction(repository, isLoading, errorMessage, userName, userEmail, mode) }
                }
            }
            AccountMode.EDIT_PROFILE -> {
                FormField("نام", profileFirstName)
                FormField("نام خانوادگی", profileLastName)
                FormField("تلفن همراه", profilePhone, KeyboardType.Phone)
                AccountButton("ذخیره", isLoading.value) {
                    scope.launch {
                        saveProfileAction(
                            repository, isLoading, errorMessage, isSuccessMessage,
                            profileFirstName, profileLastName, profilePhone, userName, userEmail
                        )
                    }
                }
                TextButton(onClick = { go(AccountMode.LOGGED_IN) }) { Text("بازگشت", color = CartSecondary) }
            }
            AccountMode.ORDERS -> {
                // A null response or a null orders list both fall back to an empty list, which
                // shows the "no orders" text.
                val orders = ordersData.value?.orders.orEmpty()
                if (orders.isEmpty()) Text("سفارشی ثبت نشده است", color = CartSecondary)
                orders.forEach { order ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text("سفارش #${order.number}", color = CartText, fontWeight = FontWeight.Bold)
                            Text(order.date, color = CartSecondary, fontSize = 12.sp)
                            Text(order.statusLabel, color = CartGreen, fontSize = 13.sp)
                            // The total goes through formatCartPrice, and the currency is appended
                            // as received.
                            Text("${formatCartPrice(order.total)} ${order.currency}", color = CartText, fontSize = 13.sp)
                            order.items.forEach { item -> Text("${item.name} × ${item.quantity}", color = CartSecondary, fontSize = 12.sp) }
                        }
                    }
                }
                TextButton(onClick = { go(AccountMode.LOGGED_IN) }) { Text("بازگشت", color = CartSecondary) }
            }
        }
        // A message made only of whitespace is treated as no message.
        if (errorMessage.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(errorMessage.value, color = if (isSuccessMessage.value) CartGreen else Color.Red, fontSize = 13.sp)
        }
    }
}

/** A single-line form field bound to state; a password field hides what is typed. */
@Composable
internal fun FormField(label: String, state: MutableState<String>, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

/**
 * busy only disables the button; the label stays the same and no progress indicator is drawn
 * inside it.
 */
@Composable
private fun AccountButton(text: String, busy: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CartGreen)
    ) { Text(text, fontWeight = FontWeight.Bold) }
}
