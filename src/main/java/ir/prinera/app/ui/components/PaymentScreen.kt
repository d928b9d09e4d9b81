/*
 * Shows the confirmation of a newly placed order: its number, total in toman and status, followed
 * by bank-transfer instructions. The order values arrive as plain strings from the caller, and
 * only the total is reformatted, through formatCartPrice. Two buttons lead on: one returns to Home
 * and asks it to scroll to its contact section, the other opens Account with its order list.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ir.prinera.app.navigation.Screen
import ir.prinera.app.ui.theme.ParsBoomBackground

/**
 * The order is paid by bank transfer (bacs), so the receipt goes through Home's contact section.
 */
@Composable
fun PaymentScreen(
    navController: NavController,
    orderNumber: String,
    orderTotal: String,
    orderStatus: String
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ParsBoomBackground)
            .padding(20.dp)
    ) {
        Text("سفارش شما ثبت شد", color = CartGreen, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Text("شماره سفارش: $orderNumber", color = CartText, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        Text("مبلغ قابل پرداخت: ${formatCartPrice(orderTotal)} تومان", color = CartText, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        Text("وضعیت سفارش: $orderStatus", color = CartText, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            "پرداخت به صورت کارت به کارت انجام می‌شود. لطفاً پس از واریز، رسید پرداخت را از راه‌های ارتباطی برای ما بفرستید.",
            color = CartSecondary,
            fontSize = 13.sp,
            lineHeight = 22.sp
        )
        Spacer(Modifier.height(20.dp))
        // The flag is written into Home's back-stack entry before popping, so Home finds
        // scroll_to_contact in its savedStateHandle when it shows again. getBackStackEntry throws
        // if Home is not on the back stack, and inclusive = false keeps Home while removing
        // everything above it, this screen included.
        Button(
            onClick = {
                navController.getBackStackEntry(Screen.Home.route).savedStateHandle["scroll_to_contact"] = true
                navController.popBackStack(Screen.Home.route, inclusive = false)
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CartGreen)
        ) { Text("ارسال رسید پرداخت", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(10.dp))
        // Unlike the receipt button, this pushes Account on top of the current stack instead of
        // popping, so going back returns to this confirmation.
        OutlinedButton(
            onClick = { navController.navigate("${Screen.Account.route}?openOrders=true") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp)
        ) { Text("مشاهده سفارش‌ها", color = CartText) }
    }
}
