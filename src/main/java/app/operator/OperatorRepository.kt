package app.operator

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import javax.inject.Inject

/** The operator of the app. The service declares no operator endpoint: the operator is a plain, non-commercial one. */
class OperatorRepository @Inject constructor() {
    fun getOperator(force: Boolean): LiveData<Resource<Operator>> = MutableLiveData(Resource.success(Operator(false)))
}
